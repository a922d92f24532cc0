/*
 * Base response with a code, a message and optional data; data stays null until a caller sets it.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RestResponseDTO {

    private String code;

    private String message;

    private String data;

    public RestResponseDTO(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
