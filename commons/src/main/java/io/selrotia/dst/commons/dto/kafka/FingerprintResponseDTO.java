/*
 * Answers one fingerprint id for the station named by authority id and alias, with a file string,
 * an error string, hand, finger and the nullable Integer image figures ppi, height, width and
 * quality.
 */
package io.selrotia.dst.commons.dto.kafka;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FingerprintResponseDTO {

    private String authorityId;

    private String alias;

    private String fingerprintId;

    private String file;

    private String error;

    private String hand;

    private Integer finger;

    private Integer ppi;

    private Integer height;

    private Integer width;

    private Integer quality;
}
