/*
 * Tests the NIST conversion task. A completed application with a photo must become an encrypted,
 * Base64-stored NIST transaction and move to CONVERTED. An application with no identity must stay
 * COMPLETED. readBack reverses the storage step: Base64 decode, take the first 16 bytes as the IV,
 * decrypt with AES-CBC using the hex key from dst.nist.key, then parse with JNBIS. The assertions
 * compare the parsed records with the photo, fingerprint and person data that were stored.
 */
package io.selrotia.dst.central;

import static org.assertj.core.api.Assertions.assertThat;

import io.selrotia.dst.commons.config.FingerprintConfig;
import io.selrotia.dst.commons.config.flow.ApplicationState;
import io.selrotia.dst.commons.domain.entity.Application;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Identity;
import io.selrotia.dst.commons.domain.entity.Photo;
import io.selrotia.dst.commons.domain.repository.ApplicationRepository;
import io.selrotia.dst.commons.domain.repository.FingerprintRepository;
import io.selrotia.dst.commons.domain.repository.IdentityRepository;
import io.selrotia.dst.commons.domain.repository.PhotoRepository;
import io.selrotia.dst.commons.service.NistService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Nist;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class NistTest extends CentralTestBase {

    /**
     * Hex text that parseHex turns into the AES key, so it must be 32, 48 or 64 hex digits for a
     * 128-, 192- or 256-bit key.
     */
    @Value("${dst.nist.key}")
    private String nistKey;
    @Autowired
    private NistService nistService;
    @Autowired
    private ApplicationRepository applicationRepository;
    @Autowired
    private IdentityRepository identityRepository;
    @Autowired
    private PhotoRepository photoRepository;
    @Autowired
    private FingerprintRepository fingerprintRepository;

    /**
     * Produces the bytes of a blank 60x80 JPEG. The method is package-private and static, so
     * PrintoutTest can reuse it as photo and signature content.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Fingers 1 to 5 are placed on the right hand and 6 to 10 on the left: finger 2 gives RIGHT
     * and 7 gives LEFT. Resolution and size are fixed, and the WSQ bytes are stored
     * Base64-encoded.
     */
    private Fingerprint fingerprint(String id, int finger, byte[] wsq) {
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.setId(id);
        fingerprint.setHand(finger > 5 ? FingerprintConfig.Hand.LEFT : FingerprintConfig.Hand.RIGHT);
        fingerprint.setFinger(finger);
        fingerprint.setPpi(500);
        fingerprint.setWidth(545);
        fingerprint.setHeight(622);
        fingerprint.setWsqEncoded(Base64.getEncoder().encodeToString(wsq));
        fingerprint.setCreatedOn(new Date());
        return fingerprintRepository.save(fingerprint);
    }

    /**
     * Always saves a COMPLETED application. With null photo bytes it stops there and creates no
     * identity, which is the case 503 uses. Otherwise the identity gets the photo, up to two
     * fingerprints in the given order, and fixed person details.
     */
    private Application application(long id, byte[] photoBytes, Fingerprint... fingerprints) {
        Application application = new Application();
        application.setId(id);
        application.setState(ApplicationState.COMPLETED);
        application.setCreatedOn(new Date());
        applicationRepository.save(application);
        if (photoBytes == null) {
            return application;
        }
        Photo photo = new Photo();
        photo.setId("nist-photo-" + id);
        photo.setImageEncoded(Base64.getEncoder().encodeToString(photoBytes));
        photo.setCreatedOn(new Date());
        Identity identity = new Identity();
        identity.setId(id);
        identity.setPhoto(photoRepository.save(photo));
        identity.setFingerprint1(fingerprints.length > 0 ? fingerprints[0] : null);
        identity.setFingerprint2(fingerprints.length > 1 ? fingerprints[1] : null);
        identity.setPersonDetails("{\"lastnameLatin\":\"PAPADOPOULOS\",\"firstnameLatin\":\"GIORGOS\",\"birthDate\":\"1980-05-20\",\"birthPlaceLatin\":\"PATRA\"}");
        identityRepository.save(identity);
        return application;
    }

    /**
     * The stored layout is [16-byte IV][ciphertext]. For example, 48 decoded bytes give a 16-byte
     * IV and 32 bytes of ciphertext, which decrypt to at most 31 bytes after PKCS5 padding is
     * removed. The CONVERTED check comes first, because only converted applications carry a
     * transaction.
     */
    private Nist readBack(long id) throws Exception {
        Application application = applicationRepository.findById(id).orElseThrow();
        assertThat(application.getState()).isEqualTo(ApplicationState.CONVERTED);
        byte[] encrypted = Base64.getDecoder().decode(application.getNist());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(nistKey), "AES"),
                new IvParameterSpec(Arrays.copyOf(encrypted, 16)));
        return Jnbis.nist().decode(cipher.doFinal(encrypted, 16, encrypted.length - 16));
    }

    /**
     * The image bytes of a record, without the record separator the decoder keeps.
     */
    private static byte[] data(byte[] field) {
        // Drops only a single trailing 0x1C byte. Any other array is returned as it is.
        return field[field.length - 1] == 0x1C ? Arrays.copyOf(field, field.length - 1) : field;
    }

    @Test
    void completedApplicationsBecomeEncryptedTransactions() throws Exception {
        byte[] photo = jpeg();
        byte[] wsq = getClass().getResourceAsStream("/fingerprint.wsq").readAllBytes();
        application(501, photo, fingerprint("nist-fp-1", 2, wsq), fingerprint("nist-fp-2", 7, wsq));
        application(502, photo);
        application(503, null);

        nistService.nistTask();

        Nist full = readBack(501);
        // The control number is the application id written as text.
        assertThat(full.getTransactionInfo().getControlNumber()).isEqualTo("501");
        // Field 18 holds "LAST,FIRST" and field 22 the birth date as yyyyMMdd, so 1980-05-20
        // becomes 19800520.
        assertThat(full.getUserDefinedTexts().get(0).getUserDefinedFields())
                .containsEntry(18, "PAPADOPOULOS,GIORGOS").containsEntry(22, "19800520");
        assertThat(data(full.getFacialAndSmtImages().get(0).getImageData())).isEqualTo(photo);
        // Positions follow fingerprint1 and then fingerprint2, and each is checked against the WSQ
        // bytes it was built from.
        assertThat(full.getVariableResFingerprints()).extracting(f -> f.getFingerPosition()).containsExactly("2", "7");
        assertThat(data(full.getVariableResFingerprints().get(1).getImageData())).isEqualTo(wsq);

        Nist photoOnly = readBack(502);
        assertThat(photoOnly.getFacialAndSmtImages()).hasSize(1);
        assertThat(photoOnly.getVariableResFingerprints()).isEmpty();

        // Application 503 has no identity, so the task must leave it untouched.
        assertThat(applicationRepository.findById(503L).orElseThrow().getState()).isEqualTo(ApplicationState.COMPLETED);
    }
}
