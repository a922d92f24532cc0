/*
 * Identifies a signature by signature id for the station named by authority id and alias.
 */
package io.selrotia.dst.commons.dto.kafka;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SignatureRequestDTO {

    private String authorityId;

    private String alias;

    private String signatureId;
}
