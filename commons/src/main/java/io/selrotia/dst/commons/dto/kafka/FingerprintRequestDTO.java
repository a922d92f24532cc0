/*
 * Describes a fingerprint for the station named by authority id and alias, with fingerprint id,
 * type, hand and a nullable finger number.
 */
package io.selrotia.dst.commons.dto.kafka;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FingerprintRequestDTO {

    private String authorityId;

    private String alias;

    private String fingerprintId;

    private String type;

    private String hand;

    private Integer finger;
}
