/*
 * Moves applications through states in three steps. nistTask turns each COMPLETED application into
 * a tagged transaction, encrypts it, stores it Base64-encoded and marks it CONVERTED. fetch hands
 * out the oldest CONVERTED application and marks it RETRIEVED, and delete moves chosen RETRIEVED
 * ones to DELETION. encode builds a type 1 header and type 2, 10 and 14 records through record,
 * and encrypt puts a random IV in front of the AES cipher text.
 */
package io.selrotia.dst.commons.service;

import com.google.gson.Gson;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.config.flow.ApplicationState;
import io.selrotia.dst.commons.domain.entity.Application;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Identity;
import io.selrotia.dst.commons.domain.repository.ApplicationRepository;
import io.selrotia.dst.commons.domain.repository.IdentityRepository;
import io.selrotia.dst.commons.dto.api.NistResponseDTO;
import io.selrotia.dst.commons.dto.flow.IdentityPersonalDetailsDTO;
import io.selrotia.dst.commons.exception.DstApiException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Converts completed applications to encrypted ANSI/NIST-ITL transactions (traditional encoding)
 * and hands them over.
 */
@Service
public class NistService {

    private static final Logger log = LogManager.getLogger(NistService.class);

    /**
     * Separators of the traditional encoding: FS ends a record, GS starts each field after the
     * first, and RS and US split entries and their sub-items inside the type 1 content field.
     */
    private static final char FS = 0x1C;
    private static final char GS = 0x1D;
    private static final char RS = 0x1E;
    private static final char US = 0x1F;

    /**
     * Hex text of the AES key, parsed on every encryption, so it must be 32, 48 or 64 hex digits
     * for a 128-, 192- or 256-bit key.
     */
    @Value("${dst.nist.key}")
    private String nistKey;

    private final Gson gson;
    private final ApplicationRepository applicationRepository;
    private final IdentityRepository identityRepository;

    /**
     * Loads every COMPLETED application in one unpaged query and converts each separately. An
     * exception for one application is logged with its message only; that application is then not
     * saved and stays COMPLETED for the next run, while the others continue.
     */
    public void nistTask() {
        List<Application> applicationList = applicationRepository.findAllByState(ApplicationState.COMPLETED, Pageable.unpaged()).toList();
        applicationList.forEach(application -> {
            try {
                // The identity is looked up by the application's own id, so an application and its
                // identity share an id.
                Identity identity = identityRepository.findById(application.getId())
                        .orElseThrow(() -> new IllegalStateException("no identity"));
                byte[] transaction = encode(application, identity);
                application.setNist(Base64.getEncoder().encodeToString(encrypt(transaction)));
                application.setState(ApplicationState.CONVERTED);
                applicationRepository.save(application);
                log.info("[NIST] application {} converted", application.getId());
            } catch (Exception e) {
                log.error("[NIST] application {} cannot be converted: {}", application.getId(), e.getMessage());
            }
        });
    }

    /**
     * Takes the oldest CONVERTED application, with ties broken by id, and saves it as RETRIEVED
     * before returning it, so the next call moves on to the following one. When none is left, it
     * throws a DstApiException with NO_CONTENT.
     */
    public NistResponseDTO fetch() {
        Application application = applicationRepository.findFirstByStateOrderByCreatedOnAscIdAsc(ApplicationState.CONVERTED)
                .orElseThrow(() -> new DstApiException(HttpStatus.NO_CONTENT, "Δεν υπάρχουν άλλες αιτήσεις", AppCode.API_ERROR));
        application.setState(ApplicationState.RETRIEVED);
        applicationRepository.save(application);

        NistResponseDTO dto = new NistResponseDTO();
        // The name is the application id as text; delete takes such ids to release retrieved
        // applications.
        dto.setName(String.valueOf(application.getId()));
        dto.setData(application.getNist());
        return dto;
    }

    /**
     * Only applications currently RETRIEVED move to DELETION. Unknown ids and applications in any
     * other state are skipped without error, and the returned list names just the moved ones, as
     * strings.
     */
    public List<String> delete(List<Long> ids) {
        List<String> scheduled = new ArrayList<>();
        applicationRepository.findAllById(ids).forEach(application -> {
            if (application.getState() == ApplicationState.RETRIEVED) {
                application.setState(ApplicationState.DELETION);
                applicationRepository.save(application);
                scheduled.add(String.valueOf(application.getId()));
            }
        });
        return scheduled;
    }

    /**
     * Writes the type 2, 10 and 14 records into a buffer while the content list for the type 1
     * header is built alongside. The header is written in front only at the end, once the record
     * count is known. Each record takes the next two-digit IDC, starting at 00.
     */
    private byte[] encode(Application application, Identity identity) throws IOException {
        IdentityPersonalDetailsDTO person = gson.fromJson(identity.getPersonDetails(), IdentityPersonalDetailsDTO.class);
        // The date fields use the server's current date in its default time zone, formatted as
        // yyyyMMdd.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Without an authority, the source agency code falls back to DST.
        String source = application.getAuthority() == null ? "DST" : application.getAuthority().getCode();

        StringBuilder contents = new StringBuilder();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int idc = 0;

        Map<Integer, String> type2 = new LinkedHashMap<>();
        type2.put(2, idc(idc));
        type2.put(18, person.getLastnameLatin() + "," + person.getFirstnameLatin());
        type2.put(20, person.getBirthPlaceLatin());
        // Dashes are stripped, so a birth date stored as 1980-05-17 becomes 19800517.
        type2.put(22, person.getBirthDate().replace("-", ""));
        records.write(record(2, type2, null));
        // The post-increment makes the content entry reuse the IDC just placed in field 2 of the
        // record, and only then advances the counter.
        contents.append(RS).append(2).append(US).append(idc(idc++));

        byte[] photo = Base64.getDecoder().decode(identity.getPhoto().getImageEncoded());
        // The photo is decoded only to read its pixel size; the original bytes go into the record
        // unchanged. ImageIO.read returns null for an unrecognised format, so getWidth then throws
        // and that application is not converted.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        Map<Integer, String> type10 = new LinkedHashMap<>();
        type10.put(2, idc(idc));
        type10.put(3, "FACE");
        type10.put(4, source);
        type10.put(5, date);
        type10.put(6, String.valueOf(image.getWidth()));
        type10.put(7, String.valueOf(image.getHeight()));
        type10.put(8, "0");
        type10.put(9, "1");
        type10.put(10, "1");
        type10.put(11, "JPEGB");
        type10.put(12, "YCC");
        records.write(record(10, type10, photo));
        contents.append(RS).append(10).append(US).append(idc(idc++));

        // At most two fingerprint records follow. A missing fingerprint, or one without WSQ data,
        // is skipped without taking an IDC, so IDCs stay consecutive.
        for (Fingerprint fingerprint : new Fingerprint[]{identity.getFingerprint1(), identity.getFingerprint2()}) {
            if (fingerprint == null || fingerprint.getWsqEncoded() == null) {
                continue;
            }
            Map<Integer, String> type14 = new LinkedHashMap<>();
            type14.put(2, idc(idc));
            type14.put(3, "0");
            type14.put(4, source);
            type14.put(5, date);
            type14.put(6, String.valueOf(fingerprint.getWidth()));
            type14.put(7, String.valueOf(fingerprint.getHeight()));
            type14.put(8, "1");
            // Horizontal and vertical resolution both take the single stored ppi value.
            type14.put(9, String.valueOf(fingerprint.getPpi()));
            type14.put(10, String.valueOf(fingerprint.getPpi()));
            type14.put(11, "WSQ20");
            type14.put(12, "8");
            type14.put(13, String.valueOf(fingerprint.getFinger()));
            records.write(record(14, type14, Base64.getDecoder().decode(fingerprint.getWsqEncoded())));
            contents.append(RS).append(14).append(US).append(idc(idc++));
        }

        Map<Integer, String> type1 = new LinkedHashMap<>();
        type1.put(2, "0502");
        // Field 3 starts with 1, US and the number of records after the header, which idc now
        // equals because it went up once per record. For a photo and two fingerprints that number
        // is 4, followed by the RS-separated type and IDC of each record.
        type1.put(3, "1" + US + idc + contents);
        type1.put(4, "DST");
        type1.put(5, date);
        type1.put(7, "DST");
        type1.put(8, source);
        type1.put(9, String.valueOf(application.getId()));
        type1.put(11, "00.00");
        type1.put(12, "00.00");

        // The header goes first, then the buffered records follow in the order they were built.
        ByteArrayOutputStream transaction = new ByteArrayOutputStream();
        transaction.write(record(1, type1, null));
        records.writeTo(transaction);
        return transaction.toByteArray();
    }

    /**
     * One tagged record: its LEN field first, the given fields, then the binary data as field 999.
     */
    private byte[] record(int type, Map<Integer, String> fields, byte[] data) throws IOException {
        StringBuilder text = new StringBuilder();
        // Each field is GS, then the type and the field number padded to three digits, a colon and
        // the value; type 10 with number 3 and value FACE gives 10.003:FACE.
        fields.forEach((number, value) -> text.append(GS).append(String.format("%d.%03d:", type, number)).append(value));
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(text.toString().getBytes(StandardCharsets.UTF_8));
        if (data != null) {
            // Binary data, when given, becomes field 999 and is written raw after the text fields.
            rest.write((String.valueOf(GS) + type + ".999:").getBytes(StandardCharsets.UTF_8));
            rest.write(data);
        }
        // FS closes the record and counts toward its length.
        rest.write(FS);

        // The LEN field opens the record, so it has no GS in front.
        String prefix = type + ".001:";
        // LEN counts the whole record including its own digits, so the loop repeats until length
        // plus the digit count of total equals total. With 97 other bytes, 98 becomes 99, which
        // holds. With 98 other bytes it goes 99, 100, 101, and 101 holds.
        int length = prefix.length() + rest.size();
        int total = length + 1;
        while (length + String.valueOf(total).length() != total) {
            total = length + String.valueOf(total).length();
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write((prefix + total).getBytes(StandardCharsets.UTF_8));
        rest.writeTo(record);
        return record.toByteArray();
    }

    /**
     * Zero-pads to two digits, so 0 gives 00 and 7 gives 07; values of 100 and above give three
     * digits.
     */
    private String idc(int idc) {
        return String.format("%02d", idc);
    }

    /**
     * AES with the configured key; a random IV is written before the cipher text.
     */
    private byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // Each call draws a fresh 16-byte IV, the AES block size, so equal transactions encrypt to
        // different bytes.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(nistKey), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // The output is the IV followed by the cipher text, so a reader takes the first 16 bytes
        // as the IV and decrypts the rest with the same key.
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    public NistService(Gson gson, ApplicationRepository applicationRepository, IdentityRepository identityRepository) {
        this.gson = gson;
        this.applicationRepository = applicationRepository;
        this.identityRepository = identityRepository;
    }
}
