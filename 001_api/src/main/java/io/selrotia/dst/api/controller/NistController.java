/*
 * Exposes a pull-and-delete pair for NIST data. GET v1/nist/fetch sends the next application's
 * data, as returned by NistService, as a binary attachment. DELETE v1/nist/delete passes a list of
 * application ids back to the same service. Both operations carry an empty @SecurityRequirements,
 * so the generated OpenAPI description lists them with no security scheme. In both, an unexpected
 * exception is logged and rethrown as a DstApiException with status 500 and AppCode.API_ERROR.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.context.ApiContext;
import io.selrotia.dst.commons.dto.api.NistResponseDTO;
import io.selrotia.dst.commons.exception.DstApiException;
import io.selrotia.dst.commons.service.NistService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "v1/nist", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "nist", description = "NIST operations")
public class NistController implements ApiContext {

    private static final Logger log = LogManager.getLogger(NistController.class);

    private final NistService nistService;

    public NistController(NistService nistService) {
        this.nistService = nistService;
    }

    @Operation(summary = "Returns NIST data for the next application found in the system",
            description = "<p>Application and all its elements is afterwards cleared from the system.</p>" +
                    "<p>A sequential call will fetch the next application. If no other application found 204 status is returned.</p>",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK; normal operation"),
                    @ApiResponse(responseCode = "204", description = "No Content; no other application exists in the system with NIST data to be transferred"),
                    @ApiResponse(responseCode = "500", description = "Internal system error; Generic failure")
            })
    @SecurityRequirements()
    @RequestMapping(value = "fetch", method = RequestMethod.GET, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<byte[]> fetch() {
        try {
            // The service supplies the payload as Base64 text, which is decoded so the body is raw
            // bytes. A null data field makes the decoder throw NullPointerException, which lands
            // in the 500 branch below.
            NistResponseDTO nistResponseDTO = nistService.fetch();
            byte[] nistData = Base64.getDecoder().decode(nistResponseDTO.getData());
            // An empty payload means there is nothing to transfer. It yields 204 with no body
            // instead of an empty attachment.
            if (nistData.length == 0) {
                return new ResponseEntity(null, HttpStatus.NO_CONTENT);
            }
            HttpHeaders headers = new HttpHeaders();
            // The name is concatenated as is, without quoting. For example, a name of A17 gives
            // "attachment; filename=A17.an2_encrypted".
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + nistResponseDTO.getName() + ".an2_encrypted");
            return new ResponseEntity<>(nistData, headers, HttpStatus.OK);
        } catch (DstApiException e) {
            // A DstApiException from the service is treated as the no-more-applications case and
            // also yields 204. Its own status and reason are not passed on to the client.
            return new ResponseEntity(null, HttpStatus.NO_CONTENT);
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }

    }

    @Operation(summary = "Schedules a list of applications to be deleted",
            description = "<p>Applications requested should have been previously retrieved.</p>",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK; normal operation"),
                    @ApiResponse(responseCode = "500", description = "Internal system error; Generic failure")
            })
    @SecurityRequirements()
    @RequestMapping(value = "delete", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<String>> delete(final @RequestBody List<Long> applicationIdList) {
        // The id list goes to the service as received, and the strings the service returns are
        // sent back with 200.
        try {
            List<String> dto = nistService.delete(applicationIdList);
            return new ResponseEntity<>(dto, HttpStatus.OK);
        } catch (DstApiException e) {
            // Rethrown untouched so its status and reason reach the client instead of being
            // rewrapped as 500.
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }
}
