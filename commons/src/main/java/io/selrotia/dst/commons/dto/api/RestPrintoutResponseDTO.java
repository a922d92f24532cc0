/*
 * Printout result that adds a link string to the base code and message fields.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RestPrintoutResponseDTO extends RestResponseDTO {

    private String link;

    public RestPrintoutResponseDTO(String code, String message) {
        super(code, message);
    }
}
