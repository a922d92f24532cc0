/*
 * Fingerprint result that adds a preview, image size, quality, resolution and error text to the
 * base code and message.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RestFingerprintResponseDTO extends RestResponseDTO {

    private String preview;

    private Integer height;

    private Integer width;

    private Integer quality;

    private Integer ppi;

    private String error;

    /**
     * There is no no-argument constructor, so every instance starts with a code and a message.
     */
    public RestFingerprintResponseDTO(String code, String message) {
        super(code, message);
    }
}
