/*
 * Names one stored object by its bucket and file; Lombok generates the accessors and both
 * constructors.
 */
package io.selrotia.dst.commons.dto.kafka;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ICAORequestDTO {

    private String bucket;

    private String file;
}
