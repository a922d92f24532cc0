/*
 * Serves the bundled classpath file license.txt as plain text at GET /license, streamed with an
 * explicit content length. A file that is missing or cannot be read becomes a DstApiException with
 * status 404. Any other failure becomes one with status 500, both using API_ERROR.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.exception.DstApiException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "license", produces = MediaType.TEXT_PLAIN_VALUE)
@Tag(name = "generic", description = "Auxiliary generic operations")
public class LicenseController {

    private static final Logger log = LogManager.getLogger(LicenseController.class);

    @Operation(summary = "Returns API license",
            description = "Returns details regarding API license",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK; normal operation"),
            })
    @SecurityRequirements()
    @RequestMapping(value = "", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<InputStreamResource> license(HttpServletResponse response) {
        // Content type and UTF-8 encoding are set on the raw servlet response, in addition to the
        // text/plain set in the returned headers.
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        // getResource does not check whether the file exists, so a missing file only shows up at
        // the next step.
        Resource resource = resourceLoader.getResource("classpath:license.txt");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.setDate(-1L);
        try {
            // contentLength and getInputStream throw IOException when the file cannot be found or
            // read, and that is reported as 404. The opened stream is handed to
            // InputStreamResource, which Spring reads once when writing the body.
            headers.setContentLength(resource.contentLength());
            InputStreamResource isr = new InputStreamResource(resource.getInputStream());
            return new ResponseEntity<>(isr, headers, HttpStatus.OK);
        } catch (IOException e) {
            // 404
            throw new DstApiException(HttpStatus.NOT_FOUND, AppCode.API_ERROR);
        } catch (Exception e) {
            // 500
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, AppCode.API_ERROR);
        }
    }

}
