/*
 * Serves authority records under v1/authority: listing all, fetching one by a path key, and
 * creating one from a JSON body. Each endpoint delegates to the injected AuthorityService and
 * replies 200 with its result. A DstException keeps its own status and reason, while any other
 * exception becomes a 500 with AppCode.API_ERROR. Both are rethrown as DstApiException for
 * ErrorControllerAdvice to render.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.context.ApiContext;
import io.selrotia.dst.commons.dto.api.AuthorityDTO;
import io.selrotia.dst.commons.exception.DstApiException;
import io.selrotia.dst.commons.exception.DstException;
import io.selrotia.dst.commons.service.AuthorityService;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level path prefixes each method mapping, so an empty value maps to v1/authority
 * itself.
 */
@RestController
@RequestMapping(value="v1/authority", produces="application/json")
@Tag(name="authority", description = "Authority operations")
public class AuthorityController implements ApiContext {

    private static final Logger log = LogManager.getLogger(AuthorityController.class);

    //
    //  end-points
    //

    @RequestMapping(value = "", method = RequestMethod.GET)
    public ResponseEntity<List<AuthorityDTO>> list() {
        try {
            List<AuthorityDTO> list = authorityService.list();
            return new ResponseEntity(list, HttpStatus.OK);
        } catch (DstException e) {
            // Only the status and reason are carried over; the original exception's message is not
            // passed on.
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            // Any other failure, such as a runtime error from the service, becomes a 500 carrying
            // its message and the generic API error code.
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }

    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    public ResponseEntity<AuthorityDTO> item(@Parameter(description = "authority id or code", schema = @Schema(implementation = String.class)) @PathVariable(name="id", required = true) String id) {
        try {
            AuthorityDTO dto = authorityService.one(id);
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (DstException e) {
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }

    @RequestMapping(value = "", method = RequestMethod.POST)
    public ResponseEntity<?> create(@RequestBody AuthorityDTO dto) {
        try {
            // Replies 200, not 201, with whatever the service returns for the new record.
            return new ResponseEntity(authorityService.create(dto), HttpStatus.OK);
        } catch (DstException e) {
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }

    //
    //  service injection
    //

    private final AuthorityService authorityService;
    public AuthorityController(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }
}
