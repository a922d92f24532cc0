/*
 * Tests printout generation. A request on dst.printout.request must produce a PDF that is saved as
 * a Printout row and uploaded to the documents bucket. Other cases call createPrintout directly
 * with the same JSON payload. identity() saves an authority, a DRAFT application and a checked
 * photo whose checks JSON carries the pass flag. It returns the identity unsaved, so each test can
 * add its signature, fingerprints and flags first. The assertions look for text extracted from the
 * PDF's first page.
 */
package io.selrotia.dst.central;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.google.gson.Gson;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import io.selrotia.dst.central.service.PrintoutService;
import io.selrotia.dst.commons.config.FingerprintConfig;
import io.selrotia.dst.commons.config.ObjectState;
import io.selrotia.dst.commons.config.flow.ApplicationState;
import io.selrotia.dst.commons.domain.entity.Application;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Identity;
import io.selrotia.dst.commons.domain.entity.Photo;
import io.selrotia.dst.commons.domain.entity.Printout;
import io.selrotia.dst.commons.domain.entity.Signature;
import io.selrotia.dst.commons.domain.repository.ApplicationRepository;
import io.selrotia.dst.commons.domain.repository.AuthorityRepository;
import io.selrotia.dst.commons.domain.repository.FingerprintRepository;
import io.selrotia.dst.commons.domain.repository.IdentityRepository;
import io.selrotia.dst.commons.domain.repository.PhotoRepository;
import io.selrotia.dst.commons.domain.repository.PrintoutRepository;
import io.selrotia.dst.commons.domain.repository.SignatureRepository;
import io.selrotia.dst.commons.dto.kafka.PrintoutRequestDTO;

import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class PrintoutTest extends CentralTestBase {

    /**
     * Holds both Greek and Latin names, so the PDF is checked for text in both scripts.
     */
    private static final String PERSON = "{\"lastnameGreek\":\"ΠΑΠΑΔΟΠΟΥΛΟΣ\",\"lastnameLatin\":\"PAPADOPOULOS\","
            + "\"firstnameGreek\":\"ΓΙΩΡΓΟΣ\",\"firstnameLatin\":\"GIORGOS\",\"birthDate\":\"1980-05-20\",\"height\":182.0}";

    private final Gson gson = new Gson();

    @Autowired
    private PrintoutService printoutService;
    @Autowired
    private ApplicationRepository applicationRepository;
    @Autowired
    private AuthorityRepository authorityRepository;
    @Autowired
    private IdentityRepository identityRepository;
    @Autowired
    private PhotoRepository photoRepository;
    @Autowired
    private SignatureRepository signatureRepository;
    @Autowired
    private FingerprintRepository fingerprintRepository;
    @Autowired
    private PrintoutRepository printoutRepository;
    @Value("${dst.storage}")
    private String storagePath;

    /**
     * Each id gets its own authority id. The photoPassed flag decides the printed note: 301
     * (false) must show "παράκαμψη", while 302 (true) must not. Both fingerprint flags start
     * false, and tests switch them before saving.
     */
    private Identity identity(long id, boolean photoPassed) throws Exception {
        Authority authority = new Authority();
        authority.setId("print-" + id);
        authority.setName("Τμήμα Πατρών");
        Application application = new Application();
        application.setId(id);
        application.setState(ApplicationState.DRAFT);
        application.setCreatedOn(new Date());
        application.setDemographicCode("DC-" + id);
        application.setDemographicData("{\"genderDesc\":\"ΑΡΡΕΝ\",\"isReplacement\":0}");
        application.setAuthority(authorityRepository.save(authority));
        applicationRepository.save(application);

        Photo photo = new Photo();
        photo.setId("print-photo-" + id);
        photo.setState(ObjectState.CHECKED);
        photo.setImageEncoded(Base64.getEncoder().encodeToString(NistTest.jpeg()));
        photo.setChecks("{\"faceDetected\":true,\"pass\":" + photoPassed + "}");
        Identity identity = new Identity();
        identity.setId(id);
        identity.setPhoto(photoRepository.save(photo));
        identity.setPersonDetails(PERSON);
        identity.setWitnessDetails("{\"lastname\":\"ΜΑΡΤΥΡΙΔΗΣ\"}");
        identity.setFingerprintTemporary(false);
        identity.setFingerprintPermanent(false);
        return identity;
    }

    /**
     * Quality 87 is printed as "87%" next to the label for the hand and finger. RIGHT 2 and LEFT 7
     * give the two labels asserted below.
     */
    private Fingerprint fingerprint(String id, FingerprintConfig.Hand hand, int finger) {
        Fingerprint fingerprint = new Fingerprint();
        fingerprint.setId(id);
        fingerprint.setHand(hand);
        fingerprint.setFinger(finger);
        fingerprint.setQuality(87);
        return fingerprintRepository.save(fingerprint);
    }

    /**
     * Reads only page 1, so text placed on later pages is not seen by the assertions.
     */
    private String text(Printout printout) throws Exception {
        PdfReader reader = new PdfReader(Base64.getDecoder().decode(printout.getFileEncoded()));
        return PdfTextExtractor.getTextFromPage(reader, 1);
    }

    /**
     * The id selects the application. printoutId becomes both the row id and the file name, as in
     * "pr-301" giving "pr-301.pdf".
     */
    private PrintoutRequestDTO request(long id, String printoutId) {
        PrintoutRequestDTO request = new PrintoutRequestDTO();
        request.setId(id);
        request.setPrintoutId(printoutId);
        request.setFlow("IDENTITY");
        return request;
    }

    @Test
    void requestedPrintoutIsBuiltAndStoredInDocuments() throws Exception {
        Identity identity = identity(301, false);
        Signature signature = new Signature();
        signature.setId("print-sig");
        signature.setImageEncoded(Base64.getEncoder().encodeToString(NistTest.jpeg()));
        identity.setSignature(signatureRepository.save(signature));
        identity.setFingerprint1(fingerprint("print-fp-1", FingerprintConfig.Hand.RIGHT, 2));
        identity.setFingerprint2(fingerprint("print-fp-2", FingerprintConfig.Hand.LEFT, 7));
        identityRepository.save(identity);

        // The listener handles the message asynchronously, so the row is awaited for up to 30 s
        // instead of being read right away.
        kafkaTemplate.send("dst.printout.request", "key", request(301, "pr-301")).get();

        await().atMost(Duration.ofSeconds(30)).until(() -> printoutRepository.existsById("pr-301"));
        Printout printout = printoutRepository.findById("pr-301").orElseThrow();
        assertThat(printout.getFile()).isEqualTo("pr-301.pdf");
        assertThat(printout.getState()).isEqualTo(ObjectState.SUBMITTED);
        verify(minioClient).putObject(argThat(args -> args.bucket().equals("documents") && args.object().equals("pr-301.pdf")));
        String text = text(printout);
        assertThat(text).contains("ΠΑΠΑΔΟΠΟΥΛΟΣ", "GIORGOS", "DC-301", "παράκαμψη", "ΔΕΞΙ ΔΕΙΚΤΗΣ 87%", "ΑΡΙΣΤΕΡΟ ΔΕΙΚΤΗΣ 87%")
                .doesNotContain("ΑΔΥΝΑΜΙΑ ΥΠΟΓΡΑΦΗΣ");
        // The temp folder under dst.storage must exist and be empty after the build. If the folder
        // were missing, list() would return null and this assertion would fail.
        assertThat(new File(storagePath, "temp").list()).isEmpty();
    }

    /**
     * No signature is saved, and only the temporary fingerprint flag is set. The PDF must show the
     * signature-impossibility text, the temporary-impossibility text with its description, and no
     * photo override note.
     */
    @Test
    void missingSignatureAndFingerprintImpossibilityArePrinted() throws Exception {
        Identity identity = identity(302, true);
        identity.setFingerprintTemporary(true);
        identity.setFingerprintTemporaryDesc("Τραυματισμός δακτύλων");
        identityRepository.save(identity);

        printoutService.createPrintout(List.of(gson.toJson(request(302, "pr-302"))));

        String text = text(printoutRepository.findById("pr-302").orElseThrow());
        assertThat(text).contains("ΑΔΥΝΑΜΙΑ ΥΠΟΓΡΑΦΗΣ", "ΠΡΟΣΩΡΙΝΗ ΑΔΥΝΑΜΙΑ", "Τραυματισμός δακτύλων")
                .doesNotContain("παράκαμψη");
    }

    /**
     * Id 399 has no application, so no printout row may be stored and nothing may be uploaded.
     */
    @Test
    void missingApplicationStoresNothing() throws Exception {
        printoutService.createPrintout(List.of(gson.toJson(request(399, "pr-399"))));

        assertThat(printoutRepository.existsById("pr-399")).isFalse();
        verify(minioClient, never()).putObject(any());
    }
}
