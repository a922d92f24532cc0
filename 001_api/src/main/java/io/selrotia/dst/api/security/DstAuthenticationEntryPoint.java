/*
 * Answers requests that reach a protected resource without valid authentication. It returns HTTP
 * 401 with a JSON ErrorDTO carrying the API_FORBIDDEN code and text, the exception message, the
 * request path and the current time in milliseconds.
 */
package io.selrotia.dst.api.security;

import com.google.gson.Gson;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.dto.api.ErrorDTO;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class DstAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final Logger log = LogManager.getLogger(DstAuthenticationEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException e) throws IOException, ServletException {

        log.warn("Unauthorized request to: {}", request.getRequestURI());

        ErrorDTO dto = new ErrorDTO();
        dto.setTs(System.currentTimeMillis());
        dto.setCode(AppCode.API_FORBIDDEN.code());
        dto.setError(AppCode.API_FORBIDDEN.text());
        dto.setMessage(e.getMessage());
        dto.setPath(request.getRequestURI());

        // Content type and status are set before writing, because they cannot be changed once the
        // output stream commits the response.
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // println appends a line separator after the JSON, and a new Gson instance is built on
        // each call.
        response.getOutputStream().println(new Gson().toJson(dto));
    }
}
