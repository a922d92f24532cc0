/*
 * Fingerprint request naming the fingerprint, its type, hand and finger.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RestFingerprintRequestDTO {

    private String fingerprintId;

    /**
     * Numeric FingerprintConfig.Type code, as text
     */
    private String type;

    private String hand;

    /**
     * Finger position; FingerprintConfig maps codes 1 to 10 across both hands.
     */
    private Integer finger;
}
