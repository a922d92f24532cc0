/*
 * Accepts a photo-lookup request on POST v1/myphoto/base64 and hands it to MyPhotoService. It
 * always answers with a RestResponseDTO body: a fixed Greek confirmation on success, or an error
 * code and text when the service throws.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.api.service.MyPhotoService;
import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.context.ApiContext;
import io.selrotia.dst.commons.dto.api.MyPhotoRequest;
import io.selrotia.dst.commons.dto.api.RestResponseDTO;
import io.selrotia.dst.commons.exception.DstException;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "v1/myphoto", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "myPhoto", description = "myPhoto operations")
public class MyPhotoController implements ApiContext {

    private static final Logger log = LogManager.getLogger(MyPhotoController.class);

    private final MyPhotoService myPhotoService;

    public MyPhotoController(MyPhotoService myPhotoService) {
        this.myPhotoService = myPhotoService;
    }

    /**
     * The request DTO is passed through unchanged. The success reply carries no data from the
     * service, only AppCode.OK and the confirmation text.
     */
    @RequestMapping(value = "base64", method = RequestMethod.POST)
    public ResponseEntity<RestResponseDTO> base64(final @RequestBody MyPhotoRequest requestDTO) {
        try {
            myPhotoService.requestMyPhoto(requestDTO);
            RestResponseDTO dto = new RestResponseDTO(AppCode.OK.code(),
                    "Το αίτημα αναζήτησης φωτογραφίας στο MyPhoto υποβλήθηκε!");
            return new ResponseEntity(dto, HttpStatus.OK);

        } catch (Exception e) {
            // Errors become response bodies here rather than being rethrown, so the caller gets
            // JSON in both branches. A DstException keeps its own reason code, reason text and
            // HTTP status.
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(), ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            // Any other exception falls back to AppCode.API_ERROR with status 500. The text is the
            // exception message, which can be null.
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(), e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
