/*
 * Runs an ICAO face-image check for each queued JSON request. For each request it downloads the
 * named object from a MinIO bucket into a configured temp folder, wraps the image as a single-face
 * Verilook subject, and hands it to the biometric client for template creation. Results of that
 * template step go through an ICAOCompletionHandler that holds the event publisher. Each failure
 * along the way is published as a FailedICAOEvent instead of being thrown: a path that escapes the
 * temp folder, a failed download, or an unreadable image.
 */
package io.selrotia.dst.central.service;

import com.google.gson.Gson;
import com.neurotec.biometrics.NFace;
import com.neurotec.biometrics.NSubject;
import com.neurotec.biometrics.client.NBiometricClient;
import com.neurotec.images.NImage;

import io.minio.DownloadObjectArgs;
import io.minio.MinioClient;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.selrotia.dst.central.config.ICAOConfiguration;
import io.selrotia.dst.central.config.VerilookConfig;
import io.selrotia.dst.central.icao.ICAOCompletionHandler;
import io.selrotia.dst.central.icao.ICAOError;
import io.selrotia.dst.central.icao.ICAOEvent;
import io.selrotia.dst.commons.dto.kafka.ICAORequestDTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class ICAOService {
    private final static Logger log = LogManager.getLogger(ICAOService.class);
    /**
     * Taken from VerilookConfig at construction and shared by every check; this class never
     * creates its own client.
     */
    private final NBiometricClient biometricClient;
    private final MinioClient minioClient;
    private final ICAOConfiguration icaoConfiguration;
    private final ApplicationEventPublisher appEventPublisher;
    private final Gson gson;

    public ICAOService(@NonNull VerilookConfig verilookConfig,
                       @NonNull ICAOConfiguration icaoConfiguration,
                       @NonNull MinioClient minioClient,
                       @NonNull ApplicationEventPublisher appEventPublisher, Gson gson) {
        this.biometricClient = verilookConfig.getBiometricClient();
        this.minioClient = minioClient;
        this.icaoConfiguration = icaoConfiguration;
        this.appEventPublisher = appEventPublisher;
        this.gson = gson;
    }


    /**
     * Handles messages one at a time in list order; a failure on one message publishes an event
     * and moves on to the next.
     */
    public void check(@NonNull List<String> messages) {
        messages.forEach(message -> {
            Long tStart = System.currentTimeMillis();
            ICAORequestDTO request = gson.fromJson(message, ICAORequestDTO.class);
            log.info("Going to check image {} from bucket {}...",request.getFile(), request.getBucket());
            // The object name is appended to the temp folder, so a name containing path segments
            // could point elsewhere; the containment check below guards against that.
            String imagePath = icaoConfiguration.getTempFolder() +"/"+ request.getFile();
            if (!isInsideTempFolder(imagePath)) {
                log.error("Image path {} is outside of the temp folder.", imagePath);
                appEventPublisher.publishEvent(new ICAOEvent.FailedICAOEvent(this,
                        request.getFile(),
                        ICAOError.of(ICAOError.ICAOErrorType.FILE_STORAGE_ERROR,
                        "Unable to download/store image from MinIO.")));
                // Returns only from this message's lambda, so the timing log at the end is skipped
                // for the rejected request.
                return;
            }
            File f = new File(imagePath);
            try {
                // Clears any earlier copy at this path before downloading; a failed delete is
                // ignored and the download still runs.
                Files.deleteIfExists(f.toPath());
            } catch (IOException e) {
                // ignore
            }
            try {
                minioClient.downloadObject(DownloadObjectArgs.builder()
                        .bucket(request.getBucket())
                        .object(request.getFile())
                        .filename(imagePath)
                        .build());
                log.info("Image downloaded to {}, initializing image for ICAO check...", imagePath);

                // An empty Optional means the image file could not be loaded, which is reported as
                // a Verilook SDK error rather than a storage error.
                getVerilookSubject(imagePath).ifPresentOrElse(nSubject -> {
                    log.info("Start processing image on {}.", imagePath);
                    // Passes no extra argument; the handler gets the file name and subject so it
                    // can report the outcome for this request.
                    biometricClient.createTemplate(nSubject, null,
                            new ICAOCompletionHandler(request.getFile(),nSubject, appEventPublisher));
                }, () -> {
                        log.error("Unable to generate ICAO image check.");
                        appEventPublisher.publishEvent(
                                new ICAOEvent.FailedICAOEvent(
                                        this,
                                        request.getFile(),
                                        ICAOError.of(ICAOError.ICAOErrorType.VERILOOK_SDK_ERROR,"Unable to generate ICAO image check.")
                                ));
                });
            } catch (ErrorResponseException | InsufficientDataException
                    | InternalException | InvalidKeyException
                    | InvalidResponseException | IOException
                    | NoSuchAlgorithmException | ServerException
                    | XmlParserException e) {
                log.error("Unable to download/store image from MinIO", e);
                appEventPublisher.publishEvent(new ICAOEvent.FailedICAOEvent(this,
                        request.getFile(),
                        ICAOError.of(ICAOError.ICAOErrorType.FILE_STORAGE_ERROR,
                        "Unable to download/store image from MinIO.")));
            }
            // Measures download and submission time; any work finished later by the completion
            // handler is not included.
            Long tEnd = System.currentTimeMillis();
            log.info("Processed ICAO check event in {}-milliseconds",tEnd - tStart);
        });
    }

    private boolean isInsideTempFolder(String imagePath) {
        // The trailing slash plus normalize() gives a canonical base, so "/tmp/icao" and
        // "/tmp/icao/" compare equal.
        Path base = Paths.get(icaoConfiguration.getTempFolder() + "/").toAbsolutePath().normalize();
        Path target = Paths.get(imagePath).toAbsolutePath().normalize();
        // Example with temp folder "/tmp/icao": file "a.jpg" gives "/tmp/icao/a.jpg" and passes;
        // "../x" normalizes to "/tmp/x" and fails; an empty name gives the folder itself and is
        // rejected by the equals test.
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Builds a subject with exactly one face whose image is the downloaded file; only IOException
     * is turned into an empty result.
     */
    private Optional<NSubject> getVerilookSubject(@NonNull String filePath) {
        try {
            NImage image = NImage.fromFile(filePath);
            NSubject subject = new NSubject();

            NFace face = new NFace();
            face.setImage(image);
            subject.getFaces().add(face);
            return Optional.of(subject);
        } catch (IOException e) {
            log.error("Unable to create NSubject from image {}, Error: {}", filePath,e);
            return Optional.empty();
        }
    }
}
