/*
 * Turns exceptions thrown from controllers into a JSON ErrorDTO carrying a timestamp, code, error
 * text, message and request path. A DstApiException supplies its own status and reason, while any
 * other exception falls back to a 500 with AppCode.API_ERROR.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.dto.api.ErrorDTO;
import io.selrotia.dst.commons.exception.DstApiException;
import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
@Hidden
public class ErrorControllerAdvice {

    /**
     * Spring picks this more specific handler for DstApiException before the catch-all below.
     */
    @ExceptionHandler(DstApiException.class)
    public ResponseEntity<ErrorDTO> handleApiException(DstApiException ex, HttpServletRequest request) {
        ErrorDTO dto = new ErrorDTO();
        dto.setTs(System.currentTimeMillis());
        dto.setCode(ex.getReason().code());
        dto.setError(ex.getReason().text());
        dto.setMessage(ex.getMessage());
        dto.setPath(request.getRequestURI());
        // The HTTP status comes from the exception, so a DstException's original status reaches
        // the client.
        return new ResponseEntity(dto, ex.getStatus());
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorDTO> handleException(Exception ex, HttpServletRequest request) {
        ErrorDTO dto = new ErrorDTO();
        dto.setCode(AppCode.API_ERROR.code());
        dto.setMessage(ex.getMessage());
        dto.setTs(System.currentTimeMillis());
        dto.setPath(request.getRequestURI());
        dto.setError(AppCode.API_ERROR.text());
        // Only this fallback handler prints the stack trace, to standard error.
        ex.printStackTrace();
        return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
