/*
 * Identifies a station by authority id and alias and reports its version and clock time; timestamp
 * is a primitive long, so an unset one reads 0.
 */
package io.selrotia.dst.commons.dto.kafka;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class HeartbeatDTO {

    private String authorityId;

    private String alias;

    /**
     * Station time, epoch milliseconds
     */
    private long timestamp;

    private String version;
}
