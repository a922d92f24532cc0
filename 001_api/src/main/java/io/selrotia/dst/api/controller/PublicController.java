/*
 * Serves the endpoints under v1/public, which the tag groups as not needing authorization.
 * Authorities are read through AuthorityService, registration and updates go through
 * PublicService, and a demographic lookup builds its answer locally. The authority and update
 * endpoints convert a DstException into a DstApiException with the same status and reason, and
 * wrap anything else as 500 with AppCode.API_ERROR. Register instead returns an ErrorDTO body
 * directly. The demographic endpoint calls no service: it fills a DemographicDataDTO with fixed
 * and random values and returns it for a single code only.
 */
package io.selrotia.dst.api.controller;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.context.ApiContext;
import io.selrotia.dst.commons.dto.api.AuthDTO;
import io.selrotia.dst.commons.dto.api.AuthorityDTO;
import io.selrotia.dst.commons.dto.api.ErrorDTO;
import io.selrotia.dst.commons.dto.api.RegisterDTO;
import io.selrotia.dst.commons.dto.flow.DemographicDataDTO;
import io.selrotia.dst.commons.exception.DstApiException;
import io.selrotia.dst.commons.exception.DstException;
import io.selrotia.dst.commons.service.AuthorityService;
import io.selrotia.dst.commons.service.PublicService;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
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

@RestController
@RequestMapping(value = "v1/public", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "public", description = "Unauthorized operations")
public class PublicController implements ApiContext {

    private static final Logger log = LogManager.getLogger(PublicController.class);

    private final AuthorityService authorityService;
    private final PublicService publicService;

    public PublicController(AuthorityService authorityService, PublicService publicService) {
        this.authorityService = authorityService;
        this.publicService = publicService;
    }

    /**
     * Whatever list the service returns is sent with 200, so an empty list is still a success.
     */
    @RequestMapping(value = "authority", method = RequestMethod.GET)
    public ResponseEntity<List<AuthorityDTO>> getAuthorities() {
        try {
            List<AuthorityDTO> list = authorityService.list();
            return new ResponseEntity<>(list, HttpStatus.OK);
        } catch (DstException e) {
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }

    /**
     * The path id is handed to the service as a string with no check here. Failure handling
     * matches the list endpoint above.
     */
    @RequestMapping(value = "authority/{id}", method = RequestMethod.GET)
    public ResponseEntity<AuthorityDTO> getAuthority(final @PathVariable(name = "id", required = true) String id) {
        try {
            AuthorityDTO dto = authorityService.one(id);
            return new ResponseEntity<>(dto, HttpStatus.OK);
        } catch (DstException e) {
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }

    /**
     * Declared with a wildcard type because the body is an AuthDTO on success or an ErrorDTO on
     * failure. Only a DstApiException keeps its status and reason code, with its message as the
     * text. Every other exception becomes API_ERROR with status 500.
     */
    @RequestMapping(value = "register", method = RequestMethod.POST)
    public ResponseEntity<?> register(final @RequestBody RegisterDTO requestDTO) {
        try {
            AuthDTO authDTO = publicService.register(requestDTO);
            return new ResponseEntity<>(authDTO, HttpStatus.OK);
        } catch (DstApiException e) {
            ErrorDTO dto = new ErrorDTO(e.getReason().code(), e.getMessage());
            return new ResponseEntity<>(dto, e.getStatus());
        } catch (Exception e) {
            ErrorDTO dto = new ErrorDTO(AppCode.API_ERROR.code(), e.getMessage());
            return new ResponseEntity<>(dto, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "update", method = RequestMethod.PUT)
    public ResponseEntity<AuthDTO> update(final @RequestBody RegisterDTO requestDTO) {
        try {
            AuthDTO authDTO = publicService.update(requestDTO);
            return new ResponseEntity<>(authDTO, HttpStatus.OK);
        } catch (DstException e) {
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            // The stack trace is printed to standard error before wrapping, which the authority
            // endpoints do not do.
            e.printStackTrace();
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }

    /**
     * Builds a DemographicDataDTO for any code but returns it only when the code is exactly
     * 123456; other codes get 404 with no body. Each call draws a new fee number, insurance
     * number, replacement data and hash. So two calls with the same code give different values.
     */
    @RequestMapping(value = "smartid/getSmartIdApplicationData/{code}", method = RequestMethod.GET)
    public ResponseEntity<DemographicDataDTO> demo(final @PathVariable(name = "code", required = true) String code) {
        try {
            DemographicDataDTO dto = new DemographicDataDTO();
            // The id echoes the requested code, while the personal fields below are fixed
            // literals.
            dto.setId(code);
            dto.setSurName("ΔΟΚΙΜΑΣΤΙΚΟΣ");
            dto.setSurNameLatin("DOKIMASTIKOS");
            dto.setFirstName("ΓΙΩΡΓΟΣ");
            dto.setFirstNameLatin("GIORGOS");
            dto.setFathername("ΝΙΚΟΛΑΟΣ");
            dto.setFathernameLatin("NIKOLAOS");
            dto.setFatherLastname("ΔΟΚΙΜΑΣΤΙΚΟΣ");
            dto.setMothername("ΜΑΡΙΑ");
            dto.setMothernameLatin("MARIA");
            dto.setMotherLastname("ΠΑΡΑΔΕΙΓΜΑΤΟΣ");
            dto.setBirthCountryId("53");
            dto.setBirthCountryIcao("GRC");
            dto.setBirthCountryDesc("ΕΛΛΑΔΑ");
            dto.setBirthPlaceDesc("ΠΑΤΡΑ");
            dto.setBirthPlaceDescLatin("PATRA");
            dto.setBirthdate("1980-05-20");
            dto.setGenderId("MALE");
            dto.setGenderDesc("ΑΡΡΕΝ");
            dto.setBloodCatId("AP");
            dto.setBloodCatDesc("A+");
            dto.setOtaDesc("ΠΑΤΡΕΩΝ");
            dto.setMunicipalRegistryNo("1");
            dto.setHeight("190");
            dto.setAddressAreaDesc("ΠΑΤΡΑ");
            dto.setAddressPostCode("26224");
            dto.setPhone("2100000000");
            dto.setEmail("test.user@mail.example");
            dto.setWitnessSurname("ΜΑΡΤΥΡΙΔΗΣ");
            dto.setWitnessName("ΑΝΔΡΕΑΣ");
            dto.setWitnessId("AA000000");
            dto.setWitnessIdtype("ID");
            dto.setWitnessIdtypeDesc("ΤΑΥΤΟΤΗΤΑ");
            dto.setIssuerDeptCode("99999");
            dto.setIssuerDeptDesc("Δ. Α. ΑΧΑΪΑΣ / ΠΑΤΡΑ");
            // randomNumeric(5, 5) gives exactly five digits, e.g. 48213. randomAlphabetic(10)
            // gives ten mixed-case letters.
            dto.setFeeNumber(RandomStringUtils.randomNumeric(5, 5));
            dto.setInsuranceNo(RandomStringUtils.randomAlphabetic(10));
            // Math.random() lies in [0, 1), so rounding yields 0 below 0.5 and 1 from 0.5 up. That
            // gives roughly even odds of a replacement.
            int isReplacement = (int) Math.round(Math.random());
            // Candidate replacement reasons keyed by id. Only the keys 1, 2 and 7 exist, so the
            // reason id sent is one of those or 0.
            HashMap<Integer, String> replaceReasonMap = new HashMap<>();
            replaceReasonMap.put(1, "ΦΘΟΡΑ");
            replaceReasonMap.put(2, "ΑΠΩΛΕΙΑ");
            replaceReasonMap.put(7, "ΚΛΟΠΗ");
            dto.setIsReplacement(isReplacement);
            // Without a replacement, the reason id is 0 with an empty description, and adtAnt is
            // left unset.
            if (isReplacement == 0) {
                dto.setAdtReplacementReasonId("0");
                dto.setAdtReplacementReasonDesc("");
            } else {
                // A key is picked uniformly by copying the key set into a list and indexing it.
                // With three keys, nextInt(3) returns 0, 1 or 2, and the description comes from
                // the same map entry.
                Set<Integer> keySet = replaceReasonMap.keySet();
                List<Integer> keyList = new ArrayList<Integer>(keySet);
                int size = keyList.size();
                int randIdx = new Random().nextInt(size);
                Integer randomKey = keyList.get(randIdx);
                String randomValue = replaceReasonMap.get(randomKey);
                dto.setAdtReplacementReasonId(randomKey.toString());
                dto.setAdtReplacementReasonDesc(randomValue);
                // Two random letters upper-cased plus six digits, e.g. qx and 482913 give
                // QX482913.
                dto.setAdtAnt(RandomStringUtils.randomAlphabetic(2).toUpperCase() + RandomStringUtils.randomNumeric(6, 6));
            }
            // A random UUID with its hyphens removed gives a 32-character hex string.
            dto.setHash(UUID.randomUUID().toString().replace("-", ""));
            // The DTO is fully built before this check, so the random work is done even for codes
            // that end in 404.
            if (code.equals("123456")) {
                log.info("Mocked Demographic service called for code: {}", code);
                return new ResponseEntity<>(dto, HttpStatus.OK);
            } else
                return new ResponseEntity(null, HttpStatus.NOT_FOUND);
        } catch (DstException e) {
            throw new DstApiException(e.getStatus(), e.getReason());
        } catch (Exception e) {
            e.printStackTrace();
            throw new DstApiException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), AppCode.API_ERROR);
        }
    }
}
