/*
 * Signature result that adds the signature text, point count, length and error to the base code
 * and message.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RestSignatureResponseDTO extends RestResponseDTO {

    private String signature;

    private Integer points;

    private Integer length;

    private String error;

    public RestSignatureResponseDTO(String code, String message) {
        super(code, message);
    }
}
