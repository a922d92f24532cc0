/*
 * Lists, looks up and creates authority records, with ModelMapper converting between stored
 * entities and DTOs in both directions. Lookups and the duplicate check go through the repository.
 * Each failure is raised as a DstException that carries an HTTP status and the generic API error
 * code.
 */
package io.selrotia.dst.commons.service;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.repository.AuthorityRepository;
import io.selrotia.dst.commons.dto.api.AuthorityDTO;
import io.selrotia.dst.commons.exception.DstException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.modelmapper.ModelMapper;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AuthorityService {

    private static final Logger log = LogManager.getLogger(AuthorityService.class);

    private final AuthorityRepository authorityRepository;
    private final ModelMapper modelMapper;

    public List<AuthorityDTO> list() {
        return authorityRepository.findAll().stream()
                .map(authority -> modelMapper.map(authority, AuthorityDTO.class))
                .collect(Collectors.toList());
    }

    /**
     * Treats the argument first as an id and, only if no entity has that id, as a code; if neither
     * matches, it throws with NOT_FOUND.
     */
    public AuthorityDTO one(String idOrCode) {
        Authority authority = authorityRepository.findById(idOrCode)
                .or(() -> authorityRepository.findByCode(idOrCode))
                .orElseThrow(() -> new DstException(HttpStatus.NOT_FOUND, "Η αρχή δεν βρέθηκε", AppCode.API_ERROR));
        return modelMapper.map(authority, AuthorityDTO.class);
    }

    /**
     * Rejects with CONFLICT a DTO whose id is null or already stored, so create does not overwrite
     * an existing authority.
     */
    public AuthorityDTO create(AuthorityDTO dto) {
        if (dto.getId() == null || authorityRepository.existsById(dto.getId())) {
            throw new DstException(HttpStatus.CONFLICT, "Η αρχή υπάρχει ήδη ή δεν έχει κωδικό", AppCode.API_ERROR);
        }
        // The returned DTO is mapped from the entity the repository returns after saving, not from
        // the input DTO.
        Authority authority = authorityRepository.save(modelMapper.map(dto, Authority.class));
        log.info("Authority {} created", authority.getId());
        return modelMapper.map(authority, AuthorityDTO.class);
    }

    public AuthorityService(AuthorityRepository authorityRepository, ModelMapper modelMapper) {
        this.authorityRepository = authorityRepository;
        this.modelMapper = modelMapper;
    }
}
