/*
 * Reports a fixed API version string, together with the servlet context path it is served under,
 * on GET version.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.commons.dto.api.VersionDTO;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "version", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "generic", description = "Auxiliary generic operations")
public class VersionController {

    private static final Logger log = LogManager.getLogger(VersionController.class);

    /**
     * Injected at startup from the server.servlet.context-path property.
     */
    @Value("${server.servlet.context-path}")
    private String contextPath;

    /**
     * The version is hard-coded as v1, matching the v1 prefix in the other controllers' mappings.
     * Nothing here reads it from configuration.
     */
    @Operation(summary = "Returns active API version",
            description = "Returns details regarding current API",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK; normal operation")
            })
    @SecurityRequirements()
    @RequestMapping(value = "", method = RequestMethod.GET)
    public ResponseEntity<VersionDTO> version() {

        VersionDTO dto = new VersionDTO();
        dto.setVersion("v1");
        // The context is the injected path plus /v1: a context path of /api gives /api/v1, and an
        // empty one gives /v1.
        dto.setContext(contextPath + "/v1");

        return new ResponseEntity<>(dto, HttpStatus.OK);
    }
}
