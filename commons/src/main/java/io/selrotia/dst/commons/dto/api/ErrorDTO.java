/*
 * Error body carrying a timestamp, code, error, message and request path.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ErrorDTO {

    private long ts;

    private String code;

    private String error;

    private String message;

    private String path;

    public ErrorDTO(String code, String message) {
        // Records epoch milliseconds at construction. The no-argument constructor leaves ts at 0,
        // and error and path stay null until set.
        this.ts = System.currentTimeMillis();
        this.code = code;
        this.message = message;
    }
}
