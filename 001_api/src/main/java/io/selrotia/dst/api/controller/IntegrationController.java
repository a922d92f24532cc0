/*
 * Exposes REST endpoints under v1/integration/{authorityId}/{stationAlias} that hand photo,
 * signature, fingerprint and printout work to IntegrationService and wrap the outcome in JSON
 * response DTOs. The submission endpoints do light checks here and then pass the work to the
 * service. These are a multipart photo, a raw Base64 body, and signature, fingerprint and printout
 * requests. The photo service calls return an id, and separate GET endpoints later fetch results
 * by id and copy entity fields onto a DTO. Every handler catches all exceptions itself. A
 * DstException supplies its own reason code, text and HTTP status, while anything else becomes
 * API_ERROR with the exception message and status 500.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.api.service.IntegrationService;
import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.context.ApiContext;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Printout;
import io.selrotia.dst.commons.domain.entity.Signature;
import io.selrotia.dst.commons.dto.api.RestFingerprintRequestDTO;
import io.selrotia.dst.commons.dto.api.RestFingerprintResponseDTO;
import io.selrotia.dst.commons.dto.api.RestPrintoutResponseDTO;
import io.selrotia.dst.commons.dto.api.RestResponseDTO;
import io.selrotia.dst.commons.dto.api.RestSignatureResponseDTO;
import io.selrotia.dst.commons.dto.kafka.ICAOResponseDTO;
import io.selrotia.dst.commons.exception.DstException;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.BufferedReader;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@RestController
@RequestMapping(value = "v1/integration", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "integration", description = "Integration operations")
public class IntegrationController implements ApiContext {

    private static final Logger log = LogManager.getLogger(IntegrationController.class);

    /**
     * The only collaborator, set once in the constructor. Every endpoint delegates its real work
     * to it, so the controller keeps no per-request state of its own.
     */
    private final IntegrationService integrationService;

    /**
     * Accepts a multipart upload whose file part must be named "photo" and checks that it is
     * present and has a JPEG or PNG extension. It returns the id produced by the service in the
     * data field with status 200.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/photo"}, method = RequestMethod.POST)
    public ResponseEntity<RestResponseDTO> photoSubmit(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                            @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                            HttpServletRequest request) {
        try {
            // The cast assumes a multipart request. A plain request throws ClassCastException
            // here, which the generic catch turns into a 500 carrying the exception message.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
            MultipartFile multipartFile = multipartRequest.getFile("photo");
            // A missing part and a zero-byte part both get status 406 with the no-file message,
            // and the service is never called.
            if (multipartFile == null || multipartFile.isEmpty()) {
                RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                        "Δεν έχετε επιλέξει κάποιο αρχείο");
                return new ResponseEntity(dto, HttpStatus.NOT_ACCEPTABLE);
            }
            // Only the client-supplied filename is inspected, not the bytes. For example
            // "face.JPG" yields "JPG" and passes the case-insensitive check, and "scan.gif" yields
            // "gif" and is rejected with 406. A name with no dot yields an empty string, which is
            // also rejected.
            String ext = FilenameUtils.getExtension(multipartFile.getOriginalFilename());
            // The null guard lets the upload through unchecked when the original filename itself
            // is null, because getExtension then returns null.
            if (ext != null && ! ( ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png") )) {
                RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                        "Ο μορφότυπος της φωτογραφίας θα πρέπει να είναι ΥΠΟΧΡΕΩΤΙΚΑ JPEG ή PNG");
                return new ResponseEntity(dto, HttpStatus.NOT_ACCEPTABLE);
            }
            // The MultipartFile overload of processPhoto does the processing. Its returned id is
            // what a client later passes to the photo check endpoint.
            String id = integrationService.processPhoto(authorityId, stationAlias, multipartFile);
            RestResponseDTO dto = new RestResponseDTO(AppCode.OK.code(),
                    "Η φωτογραφία υποβλήθηκε για έλεγχο!");
            dto.setData(id);
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Variant of photo submission in which the whole request body is the encoded image as text
     * rather than a multipart file. No format check is done here, so any content validation
     * happens in the service.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/encoded"}, method = RequestMethod.POST)
    public ResponseEntity<RestResponseDTO> photoSubmitBase64(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                                @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                                HttpServletRequest request) {
        try {
            // The whole body is read as one string through the request's character reader, so its
            // decoding follows the request's character encoding.
            BufferedReader br = request.getReader();
            String base64 = IOUtils.toString(br);
            br.close();
            // Blank covers both an empty body and one holding only whitespace. Either gets 406,
            // like a missing multipart file.
            if (base64 == null || base64.isBlank()) {
                RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                        "Δεν έχετε επιλέξει κάποιο αρχείο");
                return new ResponseEntity(dto, HttpStatus.NOT_ACCEPTABLE);
            }
            // The String overload of processPhoto, as opposed to the multipart one. Both return
            // the id used for later checks.
            String id = integrationService.processPhoto(authorityId, stationAlias, base64);
            RestResponseDTO dto = new RestResponseDTO(AppCode.OK.code(),
                    "Η φωτογραφία υποβλήθηκε για έλεγχο!");
            dto.setData(id);
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Fetches the result for a photo by the id returned at submission. The return type is a
     * wildcard because success returns the ICAOResponseDTO itself rather than a RestResponseDTO
     * wrapper.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/photo/check/{id}"}, method = RequestMethod.GET)
    public ResponseEntity<?> photoCheck(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                          @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                          @PathVariable(name = "id", required = true) String id,
                                                          HttpServletRequest request) {
        try {
            ICAOResponseDTO response = integrationService.getPhotoChecks(id);
            // A null from the service means no check result exists yet. It is answered with status
            // 304 and an API_ERROR body instead of going through the exception path.
            if (response == null) {
                RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                        "Η φωτογραφία ΔΕΝ έχει ελεγχθεί!");
                return new ResponseEntity(dto, HttpStatus.NOT_MODIFIED);
            }
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Asks the service to start a signature request identified by the signatureId path segment.
     * Only an acknowledgement is returned, and the signature itself is read later through the GET
     * on the same path.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/signature/{signatureId}"}, method = RequestMethod.POST)
    public ResponseEntity<RestResponseDTO> requestSignature(@PathVariable(name = "authorityId", required = true) String authorityId,
                                              @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                              @PathVariable(name = "signatureId", required = true) String signatureId,
                                              HttpServletRequest request) {
        try {
            integrationService.requestSignature(authorityId, stationAlias, signatureId);
            RestResponseDTO dto = new RestResponseDTO(AppCode.OK.code(),
                    "Το αίτημα λήψης υπογραφής υποβλήθηκε!");
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Looks the signature up by signatureId alone and returns 404 while none exists. Otherwise it
     * copies the encoded image, points, length and error fields into the DTO.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/signature/{signatureId}"}, method = RequestMethod.GET)
    public ResponseEntity<RestSignatureResponseDTO> getSignature(@PathVariable(name = "authorityId", required = true) String authorityId,
                                               @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                               @PathVariable(name = "signatureId", required = true) String signatureId,
                                               HttpServletRequest request) {
        try {
            Signature s = integrationService.getSignature(signatureId);
            if (s == null) {
                RestSignatureResponseDTO dto = new RestSignatureResponseDTO(AppCode.API_ERROR.code(),
                        "Η υπογραφή δεν είναι διαθέσιμη");
                return new ResponseEntity(dto, HttpStatus.NOT_FOUND);
            }
            RestSignatureResponseDTO dto = new RestSignatureResponseDTO(AppCode.OK.code(),
                    "Το αίτημα λήψης υπογραφής υποβλήθηκε!");
            dto.setSignature(s.getImageEncoded());
            dto.setPoints(s.getPoints());
            dto.setLength(s.getLength());
            dto.setError(s.getError());
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestSignatureResponseDTO dto = new RestSignatureResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestSignatureResponseDTO dto = new RestSignatureResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Forwards the JSON body, bound as a RestFingerprintRequestDTO, to the service and
     * acknowledges with 200. The path carries only the authority and station, with no capture id.
     * A body that cannot be parsed fails in Spring's argument binding before this method runs, so
     * the catch below never sees that failure.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/fingerprint"}, method = RequestMethod.POST)
    public ResponseEntity<RestResponseDTO> requestLeftFingerprint(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                 @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                @RequestBody RestFingerprintRequestDTO requestDTO,
                                                 HttpServletRequest request) {
        try {
            integrationService.requestFingerprint(authorityId, stationAlias, requestDTO);
            RestResponseDTO dto = new RestResponseDTO(AppCode.OK.code(),
                    "Το αίτημα λήψης δακτυλικού αποτυπώματος υποβλήθηκε!");
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Reads a fingerprint by fingerprintId and returns 404 when it is absent. On success the
     * message is empty, and the DTO carries the encoded preview image, its height, width, quality
     * and ppi, and the error field, with the entity id echoed back in data.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/fingerprint/{fingerprintId}"}, method = RequestMethod.GET)
    public ResponseEntity<RestFingerprintResponseDTO> getLeftFingerprint(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                                           @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                                           @PathVariable(name = "fingerprintId", required = true) String fingerprintId,
                                                                           HttpServletRequest request) {
        try {
            Fingerprint f = integrationService.getFingerprint(fingerprintId);
            if (f == null) {
                RestFingerprintResponseDTO dto = new RestFingerprintResponseDTO(AppCode.API_ERROR.code(),
                        "Το δακτυλικό αποτύπωμα δεν είναι διαθέσιμο");
                return new ResponseEntity(dto, HttpStatus.NOT_FOUND);
            }
            RestFingerprintResponseDTO dto = new RestFingerprintResponseDTO(AppCode.OK.code(),
                    "");
            dto.setPreview(f.getImageEncoded());
            dto.setHeight(f.getHeight());
            dto.setWidth(f.getWidth());
            dto.setQuality(f.getQuality());
            dto.setPpi(f.getPpi());
            dto.setData(f.getId());
            dto.setError(f.getError());
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestFingerprintResponseDTO dto = new RestFingerprintResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestFingerprintResponseDTO dto = new RestFingerprintResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Requests a printable form for printoutId together with the numeric id path segment. Spring
     * converts that segment to Long before the method runs, so a non-numeric segment never reaches
     * the service.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/printout/{printoutId}/{id}"}, method = RequestMethod.POST)
    public ResponseEntity<RestResponseDTO> requestPrintout(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                           @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                           @PathVariable(name = "printoutId", required = true) String printoutId,
                                                           @PathVariable(name = "id", required = true) Long id,
                                                           HttpServletRequest request) {
        try {
            integrationService.requestPrintout(authorityId, stationAlias, printoutId, id);
            RestResponseDTO dto = new RestResponseDTO(AppCode.OK.code(),
                    "Το αίτημα παραγωγής εκτυπώσιμης μορφής υποβλήθηκε!");
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestResponseDTO dto = new RestResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestResponseDTO dto = new RestResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns 404 until the service has a Printout for printoutId. On success both link and data
     * hold the printout's id, so the client receives the same identifier in two fields.
     */
    @RequestMapping(value = {"{authorityId}/{stationAlias}/printout/{printoutId}"}, method = RequestMethod.GET)
    public ResponseEntity<RestPrintoutResponseDTO> checkPrintout(@PathVariable(name = "authorityId", required = true) String authorityId,
                                                                 @PathVariable(name = "stationAlias", required = true) String stationAlias,
                                                                 @PathVariable(name = "printoutId", required = true) String printoutId,
                                                                 HttpServletRequest request) {
        try {
            Printout p = integrationService.getPrintout(printoutId);
            if (p == null) {
                RestPrintoutResponseDTO dto = new RestPrintoutResponseDTO(AppCode.API_ERROR.code(),
                        "Η εκτυπώσιμη μορφή δεν είναι διαθέσιμη");
                return new ResponseEntity(dto, HttpStatus.NOT_FOUND);
            }
            RestPrintoutResponseDTO dto = new RestPrintoutResponseDTO(AppCode.OK.code(),
                    "");
            dto.setLink(p.getId());
            dto.setData(p.getId());
            return new ResponseEntity(dto, HttpStatus.OK);
        } catch (Exception e) {
            if (e instanceof DstException) {
                RestPrintoutResponseDTO dto = new RestPrintoutResponseDTO(((DstException) e).getReason().code(),
                        ((DstException) e).getReason().text());
                return new ResponseEntity(dto, ((DstException) e).getStatus());
            }
            RestPrintoutResponseDTO dto = new RestPrintoutResponseDTO(AppCode.API_ERROR.code(),
                    e.getMessage());
            return new ResponseEntity(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Constructor injection of the service. As the only constructor it is the one Spring uses, and
     * it fills the final field that every endpoint depends on.
     */
    public IntegrationController(IntegrationService integrationService) {
        this.integrationService = integrationService;
    }

}
