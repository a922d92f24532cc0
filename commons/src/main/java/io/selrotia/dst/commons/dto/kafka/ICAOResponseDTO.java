/*
 * Holds the answer for one checked object: its bucket and file, whether a face was found,
 * per-check results keyed by name, the overall pass flag and the thresholds applied.
 */
package io.selrotia.dst.commons.dto.kafka;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ICAOResponseDTO {

    private String bucket;

    private String file;

    private Boolean faceDetected;

    private Map<String, EvaluationResult> checks;

    private Boolean pass;

    private ICAOThresholdsDTO thresholds;

    /**
     * Copies bucket and file from the request so the response names the same object; a null
     * request throws NullPointerException.
     */
    public ICAOResponseDTO(ICAORequestDTO request, Boolean faceDetected, Map<String, EvaluationResult> checks,
                           Boolean pass, ICAOThresholdsDTO thresholds) {
        this(request.getBucket(), request.getFile(), faceDetected, checks, pass, thresholds);
    }
}
