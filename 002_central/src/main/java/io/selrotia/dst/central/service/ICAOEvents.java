/*
 * Turns the three kinds of in-process ICAO event into ICAOResponseDTO messages on the
 * icao.response Kafka topic, keyed by the image filename. After sending, each handler deletes that
 * image from the configured temp folder. Failed and invalid-image events send a response with
 * faceDetected false, no checks, pass false and no thresholds. For a valid-image event, getChecks
 * scores the detected attributes against low and high thresholds from SettingService. checkResults
 * then reduces those scores to a single pass flag, and the response carries the thresholds and
 * texts along with the results.
 */
package io.selrotia.dst.central.service;

import com.neurotec.biometrics.NBiometricAttributeId;
import com.neurotec.biometrics.NICAOWarning;

import io.selrotia.dst.central.config.ICAOConfiguration;
import io.selrotia.dst.central.icao.ICAOEvent;
import io.selrotia.dst.central.icao.evaluations.ICAOEvaluationI;
import io.selrotia.dst.commons.config.ICAOCheck;
import io.selrotia.dst.commons.context.TopicContext;
import io.selrotia.dst.commons.dto.kafka.EvaluationResult;
import io.selrotia.dst.commons.dto.kafka.ICAORequestDTO;
import io.selrotia.dst.commons.dto.kafka.ICAOResponseDTO;
import io.selrotia.dst.commons.dto.kafka.ICAOThresholdsDTO;
import io.selrotia.dst.commons.service.SettingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.event.EventListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class ICAOEvents implements TopicContext {

    private static final Logger log = LogManager.getLogger(ICAOEvents.class);

    /**
     * Supplies the temp folder that clearProcessedImage deletes from.
     */
    private final ICAOConfiguration icaoConfig;
    /**
     * Sends each response keyed by filename, so responses for the same image share a key.
     */
    private final KafkaTemplate<String, Object> kafkaTpl;
    private final SettingService settingService;

    @EventListener(classes = ICAOEvent.FailedICAOEvent.class)
    public void handleFailedIcaoEvents(@NonNull ICAOEvent.FailedICAOEvent event) {

        log.info("A FailedIcaoEvent ICAO event received.");

        // The request is built with an empty bucket and the filename only. Its fields feed the
        // response constructor on the next lines.
        ICAORequestDTO request = new ICAORequestDTO("", event.getFilename());
        boolean faceDetected = false;
        ICAOResponseDTO icaoResponse = new ICAOResponseDTO(request.getBucket(), request.getFile(), faceDetected, null, false, null);

        // send is asynchronous, so the image is deleted right after the send call, without waiting
        // for the broker to acknowledge.
        kafkaTpl.send(topic("icao.response"), event.getFilename(), icaoResponse);

        clearProcessedImage(event.getFilename());
    }

    /**
     * Produces the same negative response as the failed case; only the log line differs.
     */
    @EventListener(classes = ICAOEvent.InvalidImageICAOEvent.class)
    public void handleInvalidImageIcaoEvents(@NonNull ICAOEvent.InvalidImageICAOEvent event) {

        log.info("A InvalidImageIcaoEvent ICAO event received.");

        ICAORequestDTO request = new ICAORequestDTO("", event.getFilename());
        boolean faceDetected = false;
        ICAOResponseDTO icaoResponse = new ICAOResponseDTO(request.getBucket(), request.getFile(), faceDetected, null, false, null);

        kafkaTpl.send(topic("icao.response"), event.getFilename(), icaoResponse);

        clearProcessedImage(event.getFilename());
    }

    /**
     * The full path: read the ICAO warnings, load thresholds and texts, evaluate every check,
     * derive pass, send, then delete the image.
     */
    @EventListener(classes = ICAOEvent.ValidImageICAOEvent.class)
    public void handleValidImageIcaoEvents(@NonNull ICAOEvent.ValidImageICAOEvent event) {

        log.info("A ValidImageIcaoEvent ICAO event received.");

        List<String> warningList = new ArrayList<>();
        EnumSet<NICAOWarning> warnings = event.getAttributes().getIcaoWarnings();
        for (NICAOWarning w : warnings) {
            log.debug("Warning {}", w.name());
            warningList.add(w.name());
        }
        // The thresholds are fetched once and used both to build the evaluators and to fill the
        // response. The receiver therefore sees the same limits that were applied here.
        Map<String, Integer> lowThresholds = settingService.getICAOLowThresholds();
        Map<String, Integer> highThresholds = settingService.getICAOHighThresholds();
        Map<String, String> defaultTexts = settingService.getICAOTexts();

        // The default texts are not used in the evaluation; they are only passed along in the
        // response.
        ICAOThresholdsDTO icaoThresholds = new ICAOThresholdsDTO();
        icaoThresholds.setLowThresholds(lowThresholds);
        icaoThresholds.setHighThresholds(highThresholds);
        icaoThresholds.setDefaultTexts(defaultTexts);

        // Detected a face if and only if we did not have a face not detected warning
        boolean faceDetected = !warnings.contains(NICAOWarning.FACE_NOT_DETECTED);

        // The result map is keyed by ICAOCheck key strings, the same keys used in the threshold
        // maps.
        HashMap<String, EvaluationResult> checks = getChecks(lowThresholds,
                                                            highThresholds,
                                                            event);

        // pass is false as soon as any single check is BAD.
        boolean pass = checkResults(checks);

        // This overload takes the request object itself rather than its bucket and file. The
        // request again has an empty bucket.
        ICAOResponseDTO icaoResponseDTO = new ICAOResponseDTO(new ICAORequestDTO("", event.getFilename()), faceDetected, checks, pass, icaoThresholds);

        kafkaTpl.send(topic("icao.response"), event.getFilename(), icaoResponseDTO);

        clearProcessedImage(event.getFilename());
    }

    /**
     * Builds one EvaluationResult for each of 22 checks. Each result comes from an evaluator given
     * the low and high threshold stored under that check's key and the attribute value read under
     * the matching NBiometricAttributeId. Adding a check means adding an entry here, with
     * thresholds under its key, because checkResults looks up every ICAOCheck constant.
     */
    private HashMap<String, EvaluationResult> getChecks(Map<String, Integer> lowThresholds,
                                                        Map<String, Integer> highThresholds,
                                                        ICAOEvent.ValidImageICAOEvent event) {
        HashMap<String, EvaluationResult> checks = new HashMap<>();
        // Each entry follows the same pattern: the key, then an evaluator built from (low, high,
        // attribute value), evaluated at once.
        checks.put(ICAOCheck.EYES_OPEN.getKey(),
            new ICAOEvaluationI.EyesOpenEvaluator(lowThresholds.get(ICAOCheck.EYES_OPEN.getKey()),
                                                  highThresholds.get(ICAOCheck.EYES_OPEN.getKey()),
                                      event.getAttributes().getAttributeValue(NBiometricAttributeId.EYES_OPEN))
            .evaluate());
        checks.put(ICAOCheck.MOUTH_OPEN.getKey(),
            new ICAOEvaluationI.MouthOpenEvaluator(
                lowThresholds.get(ICAOCheck.MOUTH_OPEN.getKey()),
                highThresholds.get(ICAOCheck.MOUTH_OPEN.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.MOUTH_OPEN))
            .evaluate());
        checks.put(ICAOCheck.LOOKING_AWAY.getKey(),
            new ICAOEvaluationI.LookingAwayEvaluator(
                lowThresholds.get(ICAOCheck.LOOKING_AWAY.getKey()),
                highThresholds.get(ICAOCheck.LOOKING_AWAY.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.LOOKING_AWAY))
            .evaluate());
        checks.put(ICAOCheck.BACKGROUND_UNIFORMITY.getKey(),
            new ICAOEvaluationI.BackgroundUniformityEvaluator(
                lowThresholds.get(ICAOCheck.BACKGROUND_UNIFORMITY.getKey()),
                highThresholds.get(ICAOCheck.BACKGROUND_UNIFORMITY.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.BACKGROUND_UNIFORMITY))
            .evaluate());
        checks.put(ICAOCheck.GRAYSCALE_DENSITY.getKey(),
            new ICAOEvaluationI.GrayscaleDensityEvaluator(
                lowThresholds.get(ICAOCheck.GRAYSCALE_DENSITY.getKey()),
                highThresholds.get(ICAOCheck.GRAYSCALE_DENSITY.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.GRAYSCALE_DENSITY))
            .evaluate());
        checks.put(ICAOCheck.SATURATION.getKey(),
            new ICAOEvaluationI.SaturationEvaluator(
                lowThresholds.get(ICAOCheck.SATURATION.getKey()),
                highThresholds.get(ICAOCheck.SATURATION.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.SATURATION))
            .evaluate());
        checks.put(ICAOCheck.SHARPNESS.getKey(),
            new ICAOEvaluationI.SharpnessEvaluator(
                lowThresholds.get(ICAOCheck.SHARPNESS.getKey()),
                highThresholds.get(ICAOCheck.SHARPNESS.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.SHARPNESS))
            .evaluate());
        checks.put(ICAOCheck.CONTRAST.getKey(),
            new ICAOEvaluationI.ContrastEvaluator(
                lowThresholds.get(ICAOCheck.CONTRAST.getKey()),
                highThresholds.get(ICAOCheck.CONTRAST.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.CONTRAST))
            .evaluate());
        checks.put(ICAOCheck.RESOLUTION.getKey(),
            new ICAOEvaluationI.ResolutionEvaluator(
                lowThresholds.get(ICAOCheck.RESOLUTION.getKey()),
                highThresholds.get(ICAOCheck.RESOLUTION.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.RESOLUTION))
            .evaluate());
        checks.put(ICAOCheck.MOTION_BLUR.getKey(),
            new ICAOEvaluationI.MotionBlurEvaluator(
                lowThresholds.get(ICAOCheck.MOTION_BLUR.getKey()),
                highThresholds.get(ICAOCheck.MOTION_BLUR.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.MOTION_BLUR))
            .evaluate());
        checks.put(ICAOCheck.OVEREXPOSURE.getKey(),
            new ICAOEvaluationI.OverExposureEvaluator(
                lowThresholds.get(ICAOCheck.OVEREXPOSURE.getKey()),
                highThresholds.get(ICAOCheck.OVEREXPOSURE.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.OVEREXPOSURE))
            .evaluate());
        checks.put(ICAOCheck.UNDEREXPOSURE.getKey(),
            new ICAOEvaluationI.UnderExposureEvaluator(
                lowThresholds.get(ICAOCheck.UNDEREXPOSURE.getKey()),
                highThresholds.get(ICAOCheck.UNDEREXPOSURE.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.UNDEREXPOSURE))
            .evaluate());
        checks.put(ICAOCheck.PIXELATION.getKey(),
            new ICAOEvaluationI.PixelationEvaluator(
                lowThresholds.get(ICAOCheck.PIXELATION.getKey()),
                highThresholds.get(ICAOCheck.PIXELATION.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.PIXELATION))
            .evaluate());
        checks.put(ICAOCheck.OCCLUSION.getKey(),
            new ICAOEvaluationI.OcclusionEvaluator(
                lowThresholds.get(ICAOCheck.OCCLUSION.getKey()),
                highThresholds.get(ICAOCheck.OCCLUSION.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.OCCLUSION))
            .evaluate());
        checks.put(ICAOCheck.FACE_DARKNESS.getKey(),
            new ICAOEvaluationI.FaceDarknessEvaluator(
                lowThresholds.get(ICAOCheck.FACE_DARKNESS.getKey()),
                highThresholds.get(ICAOCheck.FACE_DARKNESS.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.FACE_DARKNESS))
            .evaluate());
        checks.put(ICAOCheck.WASHED_OUT.getKey(),
            new ICAOEvaluationI.WashedOutEvaluator(
                lowThresholds.get(ICAOCheck.WASHED_OUT.getKey()),
                highThresholds.get(ICAOCheck.WASHED_OUT.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.WASHED_OUT))
            .evaluate());
        checks.put(ICAOCheck.SKIN_REFLECTION.getKey(),
            new ICAOEvaluationI.SkinReflectionEvaluator(
                lowThresholds.get(ICAOCheck.SKIN_REFLECTION.getKey()),
                highThresholds.get(ICAOCheck.SKIN_REFLECTION.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.SKIN_REFLECTION))
            .evaluate());
        checks.put(ICAOCheck.GLASSES_REFLECTION.getKey(),
            new ICAOEvaluationI.GlassesReflectionEvaluator(
                lowThresholds.get(ICAOCheck.GLASSES_REFLECTION.getKey()),
                highThresholds.get(ICAOCheck.GLASSES_REFLECTION.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.GLASSES_REFLECTION))
            .evaluate());
        checks.put(ICAOCheck.DARK_GLASSES.getKey(),
            new ICAOEvaluationI.DarkGlassesEvaluator(
                lowThresholds.get(ICAOCheck.DARK_GLASSES.getKey()),
                highThresholds.get(ICAOCheck.DARK_GLASSES.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.DARK_GLASSES))
            .evaluate());
        checks.put(ICAOCheck.HEAVY_FRAME_GLASSES.getKey(),
            new ICAOEvaluationI.HeavyFrameGlassesEvaluator(
                lowThresholds.get(ICAOCheck.HEAVY_FRAME_GLASSES.getKey()),
                highThresholds.get(ICAOCheck.HEAVY_FRAME_GLASSES.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.HEAVY_FRAME_GLASSES))
            .evaluate());
        checks.put(ICAOCheck.HEAD_COVERING.getKey(),
            new ICAOEvaluationI.HeadCoveringEvaluator(
                lowThresholds.get(ICAOCheck.HEAD_COVERING.getKey()),
                highThresholds.get(ICAOCheck.HEAD_COVERING.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.HEAD_COVERING))
            .evaluate());
        checks.put(ICAOCheck.SMILE.getKey(),
            new ICAOEvaluationI.SmileEvaluator(
                lowThresholds.get(ICAOCheck.SMILE.getKey()),
                highThresholds.get(ICAOCheck.SMILE.getKey()),
                event.getAttributes().getAttributeValue(NBiometricAttributeId.SMILE))
            .evaluate());

        // The map holds exactly the entries put above; no default results are added.
        return checks;
    }

    /**
     * Walks every ICAOCheck constant instead of the map's keys. Each constant therefore needs an
     * entry in results, or get returns null.
     */
    private Boolean checkResults(HashMap<String, EvaluationResult> results) {
        // A one-element array is used because the lambda below cannot assign a local variable. The
        // array lets it clear the flag from inside forEach.
        final boolean[] b = { true };

        List<ICAOCheck> checkList = Arrays.asList(ICAOCheck.values());

        checkList.forEach(icaoCheck -> {
            EvaluationResult result = results.get(icaoCheck.getKey());
            // Only BAD fails the image; every other quality leaves the flag true.
            if (result.getQuality().equals(EvaluationResult.Quality.BAD)) {
                b[0] = false;
            }
        });

        return b[0];
    }

    /**
     * The path is the temp folder joined with the filename by "/". deleteIfExists treats a missing
     * file as no error. An IOException is only logged, so the response already sent stands.
     */
    private void clearProcessedImage(@NonNull String image) {
        log.info("Deleting image {} from filesystem.", image);

        try {
            Files.deleteIfExists(Paths.get(icaoConfig.getTempFolder() + "/" + image));
        } catch (IOException e) {
            log.error("Unable to delete image from filesystem.", e);
        }
    }

    /**
     * Constructor injection of the temp-folder config, the Kafka template and the settings
     * service.
     */
    public ICAOEvents(ICAOConfiguration icaoConfig, KafkaTemplate<String, Object> kafkaTpl,
            SettingService settingService) {
        this.icaoConfig = icaoConfig;
        this.kafkaTpl = kafkaTpl;
        this.settingService = settingService;
    }

}
