/*
 * Checks the signature and fingerprint capture flow between the API and a station. Requests posted
 * over HTTP must appear on the request topics keyed by authority id and alias joined with '#'.
 * Answers a test publishes on the response topics are consumed by the application, stored, and
 * read back through GET, with file content served by the stubbed S3 client. Error answers are kept
 * with their message, and unknown ids answer 404. Each test registers its own station and uses its
 * own object ids, such as sig-r, fp-a or sig-e, so rows from other tests do not match.
 */
package io.selrotia.dst.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.minio.GetObjectResponse;
import io.selrotia.dst.commons.config.ObjectState;
import io.selrotia.dst.commons.domain.repository.FingerprintRepository;
import io.selrotia.dst.commons.domain.repository.SignatureRepository;
import io.selrotia.dst.commons.dto.api.AuthDTO;
import io.selrotia.dst.commons.dto.kafka.FingerprintResponseDTO;
import io.selrotia.dst.commons.dto.kafka.SignatureResponseDTO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import okhttp3.Headers;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class CaptureTest extends ApiTestBase {

    @Autowired
    private SignatureRepository signatureRepository;
    @Autowired
    private FingerprintRepository fingerprintRepository;

    private void stored(String bucket, String object, byte[] content) throws Exception {
        // Stubs getObject only for a matching bucket and object. The null check matters: setting
        // up a second stub calls the mock with the null that argThat returns, and the earlier
        // matcher can be tested against that null. thenAnswer builds a new response and stream on
        // every call, so repeated reads each start at the first byte.
        when(minioClient.getObject(argThat(args -> args != null && args.bucket().equals(bucket) && args.object().equals(object))))
                .thenAnswer(invocation -> new GetObjectResponse(Headers.of(), bucket, "", object, new ByteArrayInputStream(content)));
    }

    @Test
    void requestsGoToTheStation() throws Exception {
        AuthDTO station = station();
        String path = "/v1/integration/" + station.getAuthorityId() + "/" + station.getAlias();
        // Consumers are opened before any request, at the topic end, so only records this test
        // causes are read.
        Consumer<String, String> signatures = consumer("dst.signature.request");
        Consumer<String, String> fingerprints = consumer("dst.fingerprint.request");

        // The signature id travels in the path; the request carries no body.
        mvc.perform(post(path + "/signature/sig-r").header("X-API-KEY", station.getKey())).andExpect(status().isOk());
        ConsumerRecord<String, String> signature = next(signatures, "dst.signature.request");
        // The key joins authority id and alias with '#': authority 3f2a9c1e and alias station-x
        // give 3f2a9c1e#station-x.
        assertThat(signature.key()).isEqualTo(station.getAuthorityId() + "#" + station.getAlias());
        assertThat(signature.value()).contains("\"signatureId\":\"sig-r\"");

        // Type "1" in the request is sent on as ROLLED, as the assertion below shows; hand and
        // finger pass through unchanged.
        mvc.perform(post(path + "/fingerprint").header("X-API-KEY", station.getKey()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"fingerprintId\":\"fp-r\",\"type\":\"1\",\"hand\":\"LEFT\",\"finger\":7}"))
                .andExpect(status().isOk());
        ConsumerRecord<String, String> fingerprint = next(fingerprints, "dst.fingerprint.request");
        assertThat(fingerprint.key()).isEqualTo(station.getAuthorityId() + "#" + station.getAlias());
        assertThat(fingerprint.value()).contains("\"fingerprintId\":\"fp-r\"", "\"type\":\"ROLLED\"", "\"hand\":\"LEFT\"", "\"finger\":7");

        // Type 9 answers 500, and so does hand MIDDLE with type 0; both reuse the id fp-r.
        mvc.perform(post(path + "/fingerprint").header("X-API-KEY", station.getKey()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"fingerprintId\":\"fp-r\",\"type\":\"9\",\"hand\":\"LEFT\",\"finger\":7}"))
                .andExpect(status().isInternalServerError());
        mvc.perform(post(path + "/fingerprint").header("X-API-KEY", station.getKey()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"fingerprintId\":\"fp-r\",\"type\":\"0\",\"hand\":\"MIDDLE\",\"finger\":7}"))
                .andExpect(status().isInternalServerError());
        signatures.close();
        fingerprints.close();
    }

    @Test
    void stationAnswersBecomeSignatureAndFingerprint() throws Exception {
        AuthDTO station = station();
        String path = "/v1/integration/" + station.getAuthorityId() + "/" + station.getAlias();
        // Only the first four bytes of a PNG signature; the test expects them back Base64-encoded
        // exactly as stored, so a full image is not needed.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // A real WSQ file from the test resources, because the fingerprint endpoint builds a
        // preview image from it whose size is checked below.
        byte[] wsq = getClass().getResourceAsStream("/fingerprint.wsq").readAllBytes();
        // Each file named in the responses below is served from the bucket the application reads
        // it from, signatures or fingerprints.
        stored("signatures", "sig-a.png", png);
        stored("fingerprints", "fp-a.wsq", wsq);

        SignatureResponseDTO signature = new SignatureResponseDTO();
        signature.setAuthorityId(station.getAuthorityId());
        signature.setAlias(station.getAlias());
        signature.setSignatureId("sig-a");
        signature.setFile("sig-a.png");
        // Points 120 and length 340 must come back unchanged as $.points and $.length.
        signature.setPoints(120);
        signature.setLength(340);
        send("dst.signature.response", signature);
        FingerprintResponseDTO fingerprint = new FingerprintResponseDTO();
        fingerprint.setAuthorityId(station.getAuthorityId());
        fingerprint.setAlias(station.getAlias());
        fingerprint.setFingerprintId("fp-a");
        fingerprint.setFile("fp-a.wsq");
        fingerprint.setHand("RIGHT");
        fingerprint.setFinger(2);
        // ppi, height and width come back unchanged; width 545 and height 622 must also equal the
        // size of the decoded preview.
        fingerprint.setPpi(500);
        fingerprint.setHeight(622);
        fingerprint.setWidth(545);
        fingerprint.setQuality(87);
        send("dst.fingerprint.response", fingerprint);

        // The listener stores answers asynchronously, so the test waits until both rows exist
        // before reading them over HTTP.
        await().atMost(Duration.ofSeconds(20)).until(() -> signatureRepository.existsById("sig-a") && fingerprintRepository.existsById("fp-a"));
        // The signature field is the Base64 of the stored file, here the four PNG bytes.
        mvc.perform(get(path + "/signature/sig-a").header("X-API-KEY", station.getKey()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.signature").value(Base64.getEncoder().encodeToString(png)))
                .andExpect(jsonPath("$.points").value(120))
                .andExpect(jsonPath("$.length").value(340));
        String body = mvc.perform(get(path + "/fingerprint/fp-a").header("X-API-KEY", station.getKey()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.ppi").value(500))
                .andExpect(jsonPath("$.height").value(622))
                .andExpect(jsonPath("$.width").value(545))
                .andExpect(jsonPath("$.quality").value(87))
                .andReturn().getResponse().getContentAsString();
        // The preview is Base64 in the JSON; decoding it and reading it with ImageIO shows it is a
        // readable image of the reported size.
        BufferedImage preview = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode((String) com.jayway.jsonpath.JsonPath.read(body, "$.preview"))));
        assertThat(preview.getWidth()).isEqualTo(545);
        assertThat(preview.getHeight()).isEqualTo(622);
        // The raw WSQ is also kept on the row as the Base64 of the file's bytes.
        assertThat(fingerprintRepository.findById("fp-a").orElseThrow().getWsqEncoded())
                .isEqualTo(Base64.getEncoder().encodeToString(wsq));
    }

    @Test
    void errorAnswersAreRejectedAndUnknownIdsAreNotFound() throws Exception {
        AuthDTO station = station();
        String path = "/v1/integration/" + station.getAuthorityId() + "/" + station.getAlias();
        // This answer carries only an error and names no file, so no S3 stub is needed.
        SignatureResponseDTO signature = new SignatureResponseDTO();
        signature.setAuthorityId(station.getAuthorityId());
        signature.setAlias(station.getAlias());
        signature.setSignatureId("sig-e");
        signature.setError("Ο πολίτης αρνήθηκε");
        send("dst.signature.response", signature);
        FingerprintResponseDTO fingerprint = new FingerprintResponseDTO();
        fingerprint.setAuthorityId(station.getAuthorityId());
        fingerprint.setAlias(station.getAlias());
        fingerprint.setFingerprintId("fp-e");
        fingerprint.setError("Σφάλμα σαρωτή");
        send("dst.fingerprint.response", fingerprint);

        await().atMost(Duration.ofSeconds(20)).until(() -> signatureRepository.existsById("sig-e") && fingerprintRepository.existsById("fp-e"));
        // An error answer is stored with state REJECTED.
        assertThat(signatureRepository.findById("sig-e").orElseThrow().getState()).isEqualTo(ObjectState.REJECTED);
        // GET still answers 200, returning the error text in the error field.
        mvc.perform(get(path + "/signature/sig-e").header("X-API-KEY", station.getKey()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").value("Ο πολίτης αρνήθηκε"));
        mvc.perform(get(path + "/fingerprint/fp-e").header("X-API-KEY", station.getKey()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").value("Σφάλμα σαρωτή"));
        // Ids the station never answered give 404, for both signatures and fingerprints.
        mvc.perform(get(path + "/signature/unknown").header("X-API-KEY", station.getKey()))
                .andExpect(status().isNotFound());
        mvc.perform(get(path + "/fingerprint/unknown").header("X-API-KEY", station.getKey()))
                .andExpect(status().isNotFound());
    }
}
