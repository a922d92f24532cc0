/*
 * Tests the ICAO photo-quality flow at three levels. The first runs end to end over Kafka, with
 * downloads faked by the mocked store. The second passes given attribute values straight to the
 * event handler and reads the response it publishes. The third checks that the completion handler
 * maps a detection that is not a face to an invalid-image event. Responses are JSON parsed with
 * Gson from dst.icao.response, so the response consumer is opened before any request is sent.
 */
package io.selrotia.dst.central;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;

import com.google.gson.Gson;
import com.neurotec.biometrics.NBiometricAttributeId;
import com.neurotec.biometrics.NBiometricStatus;
import com.neurotec.biometrics.NBiometricType;
import com.neurotec.biometrics.NFace;
import com.neurotec.biometrics.NICAOWarning;
import com.neurotec.biometrics.NLAttributes;
import com.neurotec.biometrics.NSubject;

import io.minio.DownloadObjectArgs;
import io.selrotia.dst.central.config.ICAOConfiguration;
import io.selrotia.dst.central.icao.ICAOCompletionHandler;
import io.selrotia.dst.central.icao.ICAOEvent;
import io.selrotia.dst.central.service.ICAOEvents;
import io.selrotia.dst.commons.config.ICAOCheck;
import io.selrotia.dst.commons.dto.kafka.EvaluationResult;
import io.selrotia.dst.commons.dto.kafka.ICAORequestDTO;
import io.selrotia.dst.commons.dto.kafka.ICAOResponseDTO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class IcaoTest extends CentralTestBase {

    private final Gson gson = new Gson();

    @Autowired
    private ICAOEvents icaoEvents;
    @Autowired
    private ICAOConfiguration icaoConfiguration;

    /**
     * The download stub writes to the file path the service asks for: a blank 60x80 JPEG for
     * ".jpg" names and plain text otherwise. Both inputs must be answered with no face detected
     * and a failing result. The downloaded copy must also be gone from the temp folder afterwards.
     */
    @Test
    void storedImagesAreCheckedAndAnsweredAsTheUnlicensedSdkDoes() throws Exception {
        doAnswer(invocation -> {
            DownloadObjectArgs args = invocation.getArgument(0);
            if (args.object().endsWith(".jpg")) {
                ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(args.filename()));
            } else {
                Files.writeString(Paths.get(args.filename()), "not an image");
            }
            return null;
        }).when(minioClient).downloadObject(any());
        Consumer<String, String> consumer = consumer("dst.icao.response");

        for (String file : List.of("face.jpg", "text.png")) {
            // get() blocks until the broker acknowledges the send, so the request is published
            // before next() starts waiting for its reply.
            kafkaTemplate.send("dst.icao.check", file, new ICAORequestDTO("photos", file)).get();
            ConsumerRecord<String, String> record = next(consumer, "dst.icao.response");
            ICAOResponseDTO response = gson.fromJson(record.value(), ICAOResponseDTO.class);
            assertThat(response.getFile()).isEqualTo(file);
            assertThat(response.getFaceDetected()).isFalse();
            assertThat(response.getPass()).isFalse();
            assertThat(new File(icaoConfiguration.getTempFolder(), file)).doesNotExist();
        }
        consumer.close();
    }

    /**
     * Threshold rules traced from the values below: 90 is at or above high and gives GOOD. A value
     * equal to the high threshold (75) gives INTERMEDIATE, not GOOD. A value equal to the low
     * threshold (50) gives INTERMEDIATE, not BAD. Smile is inverted, so raw 10 is reported as 90.
     */
    @Test
    void validImageIsEvaluatedAgainstTheThresholds() {
        Consumer<String, String> consumer = consumer("dst.icao.response");
        Map<NBiometricAttributeId, Integer> values = new EnumMap<>(NBiometricAttributeId.class);
        for (NBiometricAttributeId id : NBiometricAttributeId.values()) {
            values.put(id, 10); // inverted checks: 90, GOOD
        }
        values.put(NBiometricAttributeId.EYES_OPEN, 90);  // GOOD
        values.put(NBiometricAttributeId.BACKGROUND_UNIFORMITY, 75);  // INTERMEDIATE, the high threshold
        values.put(NBiometricAttributeId.GRAYSCALE_DENSITY, 50);  // INTERMEDIATE, the low threshold
        values.put(NBiometricAttributeId.SATURATION, 80);
        values.put(NBiometricAttributeId.SHARPNESS, 80);
        values.put(NBiometricAttributeId.CONTRAST, 80);
        values.put(NBiometricAttributeId.RESOLUTION, 80);

        // Both evaluations share one consumer, and each evaluate call reads the next reply in
        // turn.
        ICAOResponseDTO passed = evaluate(consumer, "pass.jpg", values);
        assertThat(passed.getFaceDetected()).isTrue();
        assertThat(passed.getPass()).isTrue();
        // The response carries one check for every ICAOCheck constant, keyed by names such as
        // "eyesOpen".
        assertThat(passed.getChecks()).hasSize(ICAOCheck.values().length);
        assertThat(passed.getChecks().get("eyesOpen").getQuality()).isEqualTo(EvaluationResult.Quality.GOOD);
        assertThat(passed.getChecks().get("backgroundUniformity").getQuality()).isEqualTo(EvaluationResult.Quality.INTERMEDIATE);
        assertThat(passed.getChecks().get("grayscaleDensity").getQuality()).isEqualTo(EvaluationResult.Quality.INTERMEDIATE);
        assertThat(passed.getChecks().get("smile").getValue()).isEqualTo(90);
        assertThat(passed.getThresholds().getLowThresholds()).containsEntry("eyesOpen", 50);
        assertThat(passed.getThresholds().getHighThresholds()).containsEntry("smile", 75);
        assertThat(passed.getThresholds().getDefaultTexts()).containsEntry("eyesOpen", ICAOCheck.EYES_OPEN.getDescription());

        // Only smile changes on the reused map, so this one BAD check alone is what turns pass to
        // false.
        values.put(NBiometricAttributeId.SMILE, 51); // inverted: 49, below the low threshold
        ICAOResponseDTO failed = evaluate(consumer, "fail.jpg", values);
        assertThat(failed.getChecks().get("smile").getQuality()).isEqualTo(EvaluationResult.Quality.BAD);
        assertThat(failed.getPass()).isFalse();
        consumer.close();
    }

    /**
     * Builds face attributes with no warnings and the given values, then calls the handler
     * synchronously. The handler publishes the response that is then read and parsed here.
     */
    private ICAOResponseDTO evaluate(Consumer<String, String> consumer, String file, Map<NBiometricAttributeId, Integer> values) {
        NLAttributes attributes = new NLAttributes(EnumSet.of(NBiometricType.FACE), EnumSet.noneOf(NICAOWarning.class), values);
        icaoEvents.handleValidImageIcaoEvents(new ICAOEvent.ValidImageICAOEvent(this, file, attributes));
        return gson.fromJson(next(consumer, "dst.icao.response").value(), ICAOResponseDTO.class);
    }

    /**
     * The subject holds one face whose only detected object has type NONE. Even with status OK,
     * the handler must emit exactly one InvalidImage event with code NO_FACE_DETECTED. events::add
     * collects the published events in the calling thread.
     */
    @Test
    void objectThatIsNotAFaceGivesAnInvalidImageEvent() {
        NFace face = new NFace();
        face.getObjects().add(new NLAttributes(EnumSet.of(NBiometricType.NONE), EnumSet.noneOf(NICAOWarning.class), Map.of()));
        NSubject subject = new NSubject();
        subject.getFaces().add(face);
        List<Object> events = new ArrayList<>();

        new ICAOCompletionHandler("object.jpg", subject, events::add).completed(NBiometricStatus.OK, null);

        assertThat(events).singleElement().isInstanceOf(ICAOEvent.InvalidImageICAOEvent.class);
        assertThat(((ICAOEvent.InvalidImageICAOEvent) events.get(0)).getError().getErrorCode()).isEqualTo("NO_FACE_DETECTED");
    }
}
