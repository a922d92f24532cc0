/*
 * Unchecked exception that carries an HTTP status and an application code along with its message,
 * both fixed at construction and read back through the two getters.
 */
package io.selrotia.dst.commons.exception;

import io.selrotia.dst.commons.config.AppCode;

import org.springframework.http.HttpStatus;

public class DstException extends RuntimeException {

    private final HttpStatus status;
    private final AppCode reason;

    public DstException(HttpStatus status, String message, AppCode reason) {
        super(message);
        this.status = status;
        this.reason = reason;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public AppCode getReason() {
        return reason;
    }
}
