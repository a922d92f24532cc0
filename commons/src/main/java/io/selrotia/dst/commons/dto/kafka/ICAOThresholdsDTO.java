/*
 * Three string-keyed maps of low thresholds, high thresholds and default texts; each stays null
 * until set.
 */
package io.selrotia.dst.commons.dto.kafka;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ICAOThresholdsDTO {

    private Map<String, Integer> lowThresholds;

    private Map<String, Integer> highThresholds;

    private Map<String, String> defaultTexts;
}
