/*
 * Accepts submissions from stations and turns the replies that arrive later into stored records.
 * Each inbound request first resolves an authority and then an enabled station under it, and only
 * then stores or sends anything. A photo becomes a Photo row, is uploaded to the photos bucket of
 * the object store, and is queued for an ICAO check through ApiProducer. Signature, fingerprint
 * and printout requests are only forwarded to ApiProducer. The update methods parse JSON reply
 * messages with Gson, fetch the referenced object from the store, and save the resulting entities
 * in batches.
 */
package io.selrotia.dst.api.service;

import com.google.gson.Gson;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.config.FingerprintConfig;
import io.selrotia.dst.commons.config.ObjectState;
import io.selrotia.dst.commons.config.StorageBucket;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Heartbeat;
import io.selrotia.dst.commons.domain.entity.Photo;
import io.selrotia.dst.commons.domain.entity.Printout;
import io.selrotia.dst.commons.domain.entity.Signature;
import io.selrotia.dst.commons.domain.entity.Station;
import io.selrotia.dst.commons.domain.repository.AuthorityRepository;
import io.selrotia.dst.commons.domain.repository.FingerprintRepository;
import io.selrotia.dst.commons.domain.repository.HeartbeatRepository;
import io.selrotia.dst.commons.domain.repository.PhotoRepository;
import io.selrotia.dst.commons.domain.repository.PrintoutRepository;
import io.selrotia.dst.commons.domain.repository.SignatureRepository;
import io.selrotia.dst.commons.domain.repository.StationRepository;
import io.selrotia.dst.commons.dto.api.RestFingerprintRequestDTO;
import io.selrotia.dst.commons.dto.kafka.FingerprintResponseDTO;
import io.selrotia.dst.commons.dto.kafka.HeartbeatDTO;
import io.selrotia.dst.commons.dto.kafka.ICAOResponseDTO;
import io.selrotia.dst.commons.dto.kafka.PrintoutResponseDTO;
import io.selrotia.dst.commons.dto.kafka.SignatureResponseDTO;
import io.selrotia.dst.commons.exception.DstException;
import io.selrotia.dst.commons.service.SettingService;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypes;
import org.jnbis.Bitmap;
import org.jnbis.WsqDecoder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class IntegrationService {

    private static final Logger log = LogManager.getLogger(IntegrationService.class);

    /**
     * Base directory for temporary files. processPhoto(encoded) appends "temp" directly to this
     * value, so it needs a trailing separator for files to land in a temp subfolder: "/data/"
     * gives "/data/temp/<id>.png".
     */
    @Value("${dst.storage}")
    private String storagePath;

    /**
     * Parses incoming reply messages. It also stores photo check results as JSON text and reads
     * them back.
     */
    private final Gson gson;
    private final AuthorityRepository authorityRepository;
    private final StationRepository stationRepository;
    private final PhotoRepository photoRepository;
    private final SignatureRepository signatureRepository;
    private final FingerprintRepository fingerprintRepository;
    private final PrintoutRepository printoutRepository;
    private final HeartbeatRepository heartbeatRepository;
    private final SettingService settingService;
    private final MinioClient minioClient;
    private final ApiProducer producer;

    /**
     * Resolves the authority by id or throws a NOT_ACCEPTABLE DstException. Callers rely on this
     * exception rather than checking for null.
     */
    private Authority getAuthority(String authorityId) {
        Optional<Authority> optionalAuthority = authorityRepository.findById(authorityId);
        if (!optionalAuthority.isPresent()) {
            throw new DstException(HttpStatus.NOT_ACCEPTABLE, "Ο σταθμός δε μπόρεσε να αναγνωριστεί", AppCode.API_ERROR);
        }
        return optionalAuthority.get();
    }

    /**
     * Finds the station by authority and alias. It throws the same NOT_ACCEPTABLE DstException
     * when no station is found or when getAuth().getEnabled() is false.
     */
    private Station getStation(Authority authority, String alias) {
        Optional<Station> optionalStation = stationRepository.findByAuthorityAndAlias(authority, alias);
        if (!(optionalStation.isPresent() && optionalStation.get().getAuth().getEnabled())) {
            throw new DstException(HttpStatus.NOT_ACCEPTABLE, "Ο σταθμός δε μπόρεσε να αναγνωριστεί ή έχει απενεργοποιηθεί", AppCode.API_ERROR);
        }
        return optionalStation.get();
    }

    /**
     * Stores an uploaded photo under a fresh UUID and keeps the original extension: "face.JPG"
     * becomes "<uuid>.JPG", used both as the object name and as the Photo image key. The row is
     * saved before the upload and the ICAO request, so the check reply can find it by image name
     * in updatePhotoChecks. Failures in the lookups propagate as thrown; later failures become an
     * INTERNAL_SERVER_ERROR DstException.
     */
    public String processPhoto(String authorityId, String stationAlias, MultipartFile file) {

        Authority authority = getAuthority(authorityId);
        Station station = getStation(authority, stationAlias);

        String id = UUID.randomUUID().toString();
        // A file name with no dot gives an empty extension, so the image name then ends in a bare
        // dot.
        String ext = FilenameUtils.getExtension(file.getOriginalFilename());
        String image = id + "." + ext;

        try {
            Photo photo = new Photo();
            photo.setId(id);
            photo.setImage(image);
            photo.setStation(station);
            photo.setState(ObjectState.SUBMITTED);
            photo.setCreatedOn(new Date());
            photo.setName(file.getOriginalFilename());
            // The row keeps the whole image Base64-encoded alongside the object reference.
            photo.setImageEncoded(Base64.getEncoder().encodeToString(file.getBytes()));

            photoRepository.save(photo);

            uploadObject(StorageBucket.photos.name(), image, file);

            producer.icaoCheck(image);

            return id;

        } catch (Exception e) {
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά την αποθήκευση της φωτογραφίας", AppCode.API_ERROR);
        }
    }

    /**
     * Runs the same flow for a Base64 string. The bytes are decoded, their type is detected by
     * Tika from the content, and they are written to a temp file and uploaded from there. Decoding
     * happens before the try, so malformed Base64 raises IllegalArgumentException directly instead
     * of the wrapped DstException.
     */
    public String processPhoto(String authorityId, String stationAlias, String encoded) {

        Authority authority = getAuthority(authorityId);
        Station station = getStation(authority, stationAlias);

        byte[] decodedImg = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));

        Tika tika = new Tika();
        String mimeType = tika.detect(decodedImg);

        try {

            MimeTypes allTypes = MimeTypes.getDefaultMimeTypes();
            // forName can throw MimeTypeException, which the catch below handles. getExtension
            // includes the leading dot ("image/png" gives ".png"), which is why id + ext needs no
            // separator.
            MimeType extType = allTypes.forName(mimeType);
            String ext = extType.getExtension();

            String id = UUID.randomUUID().toString();
            // uploadObject(File) deletes this temp file in its finally block, whether or not the
            // upload succeeds.
            Path destinationFile = Paths.get(storagePath + "temp", id + ext);
            Files.write(destinationFile, decodedImg);

            String image = id + ext;

            Photo photo = new Photo();
            photo.setId(id);
            photo.setImage(image);
            photo.setStation(station);
            photo.setState(ObjectState.SUBMITTED);
            photo.setCreatedOn(new Date());
            // Encoded input has no original name, so the generated image name is also used as the
            // display name.
            photo.setName(id + ext);
            photo.setImageEncoded(Base64.getEncoder().encodeToString(decodedImg));

            photoRepository.save(photo);

            uploadObject(StorageBucket.photos.name(), image, destinationFile.toFile());

            producer.icaoCheck(image);

            return id;

        } catch (Exception e) {
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά την αποθήκευση της φωτογραφίας", AppCode.API_ERROR);
        }
    }

    /**
     * Applies a batch of ICAO check replies. Each message names the stored image file; the whole
     * reply is re-serialized into that photo's checks and the photo is marked CHECKED. Replies for
     * unknown images are logged and dropped, and a single saveAll writes the rest. A malformed
     * JSON message throws out of forEach, so nothing from that batch is saved.
     */
    public void updatePhotoChecks(List<String> messages) {

        List<Photo> photoList = new ArrayList<>();

        messages.forEach(message -> {

            ICAOResponseDTO dto = gson.fromJson(message, ICAOResponseDTO.class);
            Optional<Photo> optionalPhoto = photoRepository.findByImage(dto.getFile());
            if (!optionalPhoto.isPresent()) {
                log.error("Error while trying to update ICAO checks for missing photo");
            } else {
                String checks = gson.toJson(dto);
                Photo photo = optionalPhoto.get();
                photo.setChecks(checks);
                photo.setUpdatedOn(new Date());
                photo.setState(ObjectState.CHECKED);
                photoList.add(photo);
            }
        });

        photoRepository.saveAll(photoList);
    }

    /**
     * Returns the stored checks parsed back into the DTO, or null for an unknown id. If the
     * photo's checks text is null, Gson returns null as well.
     */
    public ICAOResponseDTO getPhotoChecks(String id) {

        ICAOResponseDTO savedChecks = null;

        Optional<Photo> optionalPhoto = photoRepository.findById(id);

        if (optionalPhoto.isPresent()) {
            savedChecks = gson.fromJson(optionalPhoto.get().getChecks(), ICAOResponseDTO.class);
        }

        return savedChecks;
    }

    /**
     * Only forwards the request; the signature itself is stored only when a reply reaches
     * updateSignature. Producer failures become an INTERNAL_SERVER_ERROR DstException.
     */
    public void requestSignature(String authorityId, String stationAlias, String signatureId) {

        try {
            producer.requestSignature(authorityId, stationAlias, signatureId);
        } catch (Exception e) {
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά το αίτημα λήψης υπογραφής", AppCode.API_ERROR);
        }
    }

    /**
     * Builds a new Signature row for each reply, keyed by the reply's signatureId. Lookup,
     * download and encoding failures are caught per message and only logged, so one bad reply does
     * not block the batch. JSON parse errors, however, happen outside the try and abort the whole
     * batch.
     */
    public void updateSignature(List<String> messages) {

        List<Signature> signatureList = new ArrayList<>();

        messages.forEach(message -> {

            SignatureResponseDTO dto = gson.fromJson(message, SignatureResponseDTO.class);

            try {

                Authority authority = getAuthority(dto.getAuthorityId());
                Station station = getStation(authority, dto.getAlias());

                Optional<Station> optionalStation = stationRepository.findByAuthorityAndAlias(authority, station.getAlias());
                if (!optionalStation.isPresent()) {
                    log.warn("Ignoring signature response, station with Authority ID: {} and Alias: {} is NOT REGISTERED", authority.getId(), station.getAlias());
                    // This return leaves only the current lambda call, so forEach continues with
                    // the next message.
                    return;
                }

                Signature signature = new Signature();
                signature.setId(dto.getSignatureId());
                signature.setImage(dto.getFile());
                signature.setStation(station);
                signature.setCreatedOn(new Date());

                // A non-empty error text means REJECTED with no image data. A null or empty error
                // means the image is read from the signatures bucket and the row is marked
                // SUBMITTED.
                if (dto.getError() != null && dto.getError().length() > 0) {
                    signature.setState(ObjectState.REJECTED);
                    signature.setError(dto.getError());
                } else {
                    GetObjectArgs args = GetObjectArgs.builder()
                            .bucket(StorageBucket.signatures.name())
                            .object(dto.getFile())
                            .build();

                    // The whole object is read into memory and kept only as Base64 on the entity.
                    GetObjectResponse getObjectResponse = minioClient.getObject(args);
                    byte[] byteArray = getObjectResponse.readAllBytes();
                    getObjectResponse.close();

                    signature.setState(ObjectState.SUBMITTED);
                    signature.setLength(dto.getLength());
                    signature.setPoints(dto.getPoints());
                    signature.setImageEncoded(Base64.getEncoder().encodeToString(byteArray));
                }
                signatureList.add(signature);

            } catch (Exception e) {
                log.error("Signature error: {}", e.getMessage());
            }
        });

        signatureRepository.saveAll(signatureList);
    }

    /**
     * Returns the signature only when it is SUBMITTED or REJECTED. A null return therefore covers
     * both an unknown id and a record in any other state.
     */
    public Signature getSignature(String signatureId) {

        Optional<Signature> optionalSignature = signatureRepository.findById(signatureId);
        if (!optionalSignature.isPresent()) {
            return null;
        }
        Signature signature = optionalSignature.get();

        if (signature.getState().equals(ObjectState.SUBMITTED)) {
            return signature;
        } else if (signature.getState().equals(ObjectState.REJECTED)) {
            return signature;
        } else {
            return null;
        }
    }

    /**
     * Only forwards the request; fingerprint rows are created by updateFingerprint. Producer
     * failures become an INTERNAL_SERVER_ERROR DstException.
     */
    public void requestFingerprint(String authorityId, String stationAlias, RestFingerprintRequestDTO requestDTO) {

        try {
            producer.requestFingerprint(authorityId, stationAlias, requestDTO);
        } catch (Exception e) {
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά το αίτημα λήψης δαχτυλικού αποτυπώματος", AppCode.API_ERROR);
        }
    }

    /**
     * Follows the same per-message pattern as updateSignature, but the stored object is WSQ. It is
     * downloaded from the fingerprints bucket, decoded to a grayscale bitmap and re-encoded as
     * JPEG, and both the JPEG and the original WSQ bytes are kept Base64-encoded.
     */
    public void updateFingerprint(List<String> messages) {

        List<Fingerprint> fingerprintList = new ArrayList<>();

        messages.forEach(message -> {

            FingerprintResponseDTO dto = gson.fromJson(message, FingerprintResponseDTO.class);

            try {

                Authority authority = getAuthority(dto.getAuthorityId());
                Station station = getStation(authority, dto.getAlias());

                Optional<Station> optionalStation = stationRepository.findByAuthorityAndAlias(authority, station.getAlias());
                if (!optionalStation.isPresent()) {
                    log.warn("Ignoring fingerprint response, station with Authority ID: {} and Alias: {} is NOT REGISTERED", authority.getId(), station.getAlias());
                    return;
                }

                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setId(dto.getFingerprintId());
                fingerprint.setStation(station);
                fingerprint.setCreatedOn(new Date());

                if (dto.getError() != null && dto.getError().length() > 0) {
                    fingerprint.setState(ObjectState.REJECTED);
                    fingerprint.setError(dto.getError());
                } else {
                    GetObjectArgs args = GetObjectArgs.builder()
                            .bucket(StorageBucket.fingerprints.name())
                            .object(dto.getFile())
                            .build();

                    GetObjectResponse getObjectResponse = minioClient.getObject(args);
                    byte[] wsqByteArray = getObjectResponse.readAllBytes();
                    getObjectResponse.close();

                    // WSQ bytes are decoded in memory; a decoding error is caught below and drops
                    // only this reply.
                    Bitmap bitmap = new WsqDecoder().decode(new ByteArrayInputStream(wsqByteArray));
                    BufferedImage bi = convert(bitmap);
                    byte[] jpgByteArray = toByteArray(bi, "jpg");

                    fingerprint.setState(ObjectState.SUBMITTED);
                    // Hand.valueOf throws IllegalArgumentException for a name outside the enum.
                    // That is caught and logged like other per-message errors, and the reply is
                    // skipped.
                    fingerprint.setHand(FingerprintConfig.Hand.valueOf(dto.getHand()));
                    fingerprint.setFinger(dto.getFinger());
                    fingerprint.setPpi(dto.getPpi());
                    fingerprint.setHeight(dto.getHeight());
                    fingerprint.setWidth(dto.getWidth());
                    fingerprint.setQuality(dto.getQuality());
                    fingerprint.setImage(dto.getFile());
                    fingerprint.setImageEncoded(Base64.getEncoder().encodeToString(jpgByteArray));
                    fingerprint.setWsqEncoded(Base64.getEncoder().encodeToString(wsqByteArray));
                }
                fingerprintList.add(fingerprint);

            } catch (Exception e) {
                log.error("Fingerprint error: {}", e.getMessage());
            }
        });

        fingerprintRepository.saveAll(fingerprintList);
    }

    /**
     * Same rule as getSignature: only SUBMITTED or REJECTED records are returned, and anything
     * else gives null.
     */
    public Fingerprint getFingerprint(String fingerprintId) {

        Optional<Fingerprint> optional = fingerprintRepository.findById(fingerprintId);
        if (optional.isEmpty()) {
            return null;
        }
        Fingerprint fingerprint = optional.get();

        if (fingerprint.getState().equals(ObjectState.SUBMITTED)) {
            return fingerprint;
        } else if (fingerprint.getState().equals(ObjectState.REJECTED)) {
            return fingerprint;
        } else {
            return null;
        }
    }

    /**
     * Forwards both the printout id and the numeric id to the producer, and wraps any failure in a
     * DstException.
     */
    public void requestPrintout(String authorityId, String stationAlias, String printoutId, Long id) {

        try {
            producer.requestPrintout(authorityId, stationAlias, printoutId, id);
        } catch (Exception e) {
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά το αίτημα παραγωγής εκτυπώσιμης μορφής", AppCode.API_ERROR);
        }
    }

    /**
     * Handles one reply rather than a batch. It checks the authority and the enabled station, then
     * confirms that the referenced object can be fetched from the documents bucket. Unlike the
     * batch handlers, any failure here is rethrown as a DstException instead of being logged and
     * skipped.
     */
    public void updatePrintout(String message) {

        PrintoutResponseDTO dto = gson.fromJson(message, PrintoutResponseDTO.class);

        try {

            Authority authority = getAuthority(dto.getAuthorityId());
            // The result is not needed; the call serves as the station check and throws if the
            // station is missing or disabled.
            getStation(authority, dto.getAlias());

            GetObjectArgs args = GetObjectArgs.builder()
                    .bucket(StorageBucket.documents.name())
                    .object(dto.getFile())
                    .build();

            // Opening and closing the object confirms it can be fetched from the documents bucket;
            // the MinIO client throws if it cannot.
            minioClient.getObject(args).close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά το αίτημα αποθήκευσης υπογραφής", AppCode.API_ERROR);
        }

    }

    /**
     * Only SUBMITTED printouts are returned. Unlike signatures and fingerprints, any other state,
     * REJECTED included, gives null.
     */
    public Printout getPrintout(String printoutId) {

        Optional<Printout> optional = printoutRepository.findById(printoutId);
        if (!optional.isPresent()) {
            return null;
        }
        Printout printout = optional.get();

        if (!printout.getState().equals(ObjectState.SUBMITTED)) {
            return null;
        }
        return printout;
    }

    /**
     * Keeps one Heartbeat row per station. The row is created on the first message for that
     * station and then overwritten with the receipt time, delay and reported version. Per-message
     * errors are logged and skipped.
     */
    public void heartbeat(List<String> messages) {

        List<Heartbeat> heartbeatList = new ArrayList<>();

        messages.forEach(message -> {

            HeartbeatDTO dto = gson.fromJson(message, HeartbeatDTO.class);

            try {

                Authority authority = getAuthority(dto.getAuthorityId());
                Station station = getStation(authority, dto.getAlias());

                Optional<Heartbeat> optionalHeartbeat = heartbeatRepository.findByStation(station);

                Heartbeat heartbeat;

                if (optionalHeartbeat.isPresent()) {
                    heartbeat = optionalHeartbeat.get();
                } else {
                    heartbeat = new Heartbeat();
                    heartbeat.setId(UUID.randomUUID().toString());
                    heartbeat.setStation(station);
                }
                Date d = new Date();
                heartbeat.setTimestamp(d);
                // The delay is receipt time minus the station's timestamp, which must be epoch
                // milliseconds to match Date.getTime(). A message stamped 1,000,200 and received
                // at 1,000,500 gives 300. Clock skew between station and server shows up here and
                // can make the value negative.
                heartbeat.setDelay((d.getTime() - dto.getTimestamp()));
                heartbeat.setVersion(dto.getVersion());

                heartbeatList.add(heartbeat);

            } catch (Exception e) {
                log.error("Heartbeat error: {}", e.getMessage());
            }
        });

        heartbeatRepository.saveAll(heartbeatList);
    }

    /**
     * Streams the upload into the bucket. It passes is.available() as the object size and -1 as
     * the part size, which lets the MinIO client choose the part size.
     */
    private void uploadObject(String bucket, String name, MultipartFile file) throws Exception {

        try (InputStream is = file.getInputStream()) {

            PutObjectArgs args = PutObjectArgs.builder()
                    .bucket(bucket)
                    .object(name)
                    .stream(is, is.available(), -1)
                    .build();

            minioClient.putObject(args);
        }
    }

    /**
     * Uploads a file from disk the same way; the finally block deletes the file even when the
     * upload throws.
     */
    private void uploadObject(String bucket, String name, File file) throws Exception {

        try (InputStream is = new FileInputStream(file)) {

            PutObjectArgs args = PutObjectArgs.builder()
                    .bucket(bucket)
                    .object(name)
                    .stream(is, is.available(), -1)
                    .build();

            minioClient.putObject(args);
        } finally {
            file.delete();
        }
    }

    /**
     * Copies the decoded pixels into an 8-bit grayscale image. The pixel array must hold one byte
     * per pixel, so a 500 × 600 bitmap needs 300,000 bytes, or setDataElements throws.
     */
    private BufferedImage convert(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] data = bitmap.getPixels();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        raster.setDataElements(0, 0, width, height, data);
        return image;
    }

    /**
     * Encodes the image with ImageIO in the named format. ImageIO.write returns false without
     * throwing when no writer exists for the format, and the returned array is then empty.
     */
    public byte[] toByteArray(BufferedImage bi, String format) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, format, baos);
        byte[] bytes = baos.toByteArray();
        baos.close();
        return bytes;
    }

    /**
     * This is the only constructor, so Spring injects every collaborator through it.
     */
    public IntegrationService(
            Gson gson,
            AuthorityRepository authorityRepository,
            StationRepository stationRepository,
            PhotoRepository photoRepository,
            SignatureRepository signatureRepository,
            FingerprintRepository fingerprintRepository,
            PrintoutRepository printoutRepository,
            HeartbeatRepository heartbeatRepository,
            SettingService settingService,
            MinioClient minioClient,
            ApiProducer producer) {
        this.gson = gson;
        this.authorityRepository = authorityRepository;
        this.stationRepository = stationRepository;
        this.photoRepository = photoRepository;
        this.signatureRepository = signatureRepository;
        this.fingerprintRepository = fingerprintRepository;
        this.printoutRepository = printoutRepository;
        this.heartbeatRepository = heartbeatRepository;
        this.settingService = settingService;
        this.minioClient = minioClient;
        this.producer = producer;
    }

}
