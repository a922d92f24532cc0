package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class NistResponseDTO {

    private String name;

    /**
     * Base64 of the encrypted NIST transaction
     */
    private String data;
}
