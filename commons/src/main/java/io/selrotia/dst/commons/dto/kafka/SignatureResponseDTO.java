/*
 * Answers one signature id for the station named by authority id and alias, with file and error
 * strings and Integer length and points.
 */
package io.selrotia.dst.commons.dto.kafka;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SignatureResponseDTO {

    private String authorityId;

    private String alias;

    private String signatureId;

    private String file;

    private String error;

    private Integer length;

    private Integer points;
}
