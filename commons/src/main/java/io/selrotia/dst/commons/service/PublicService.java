/*
 * Registers stations under authorities and moves them between authorities, giving each new station
 * a random access key. register looks up the authority, refuses an alias already used in it, then
 * saves a new enabled Auth and a Station pointing at it. update finds the station through its
 * enabled key, then checks the target authority and alias the same way but ignores a clash with
 * the station itself. Each runs in its own transaction and returns the station's authority id,
 * alias and key through toAuthDTO.
 */
package io.selrotia.dst.commons.service;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.domain.entity.Auth;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.entity.Station;
import io.selrotia.dst.commons.domain.repository.AuthRepository;
import io.selrotia.dst.commons.domain.repository.AuthorityRepository;
import io.selrotia.dst.commons.domain.repository.StationRepository;
import io.selrotia.dst.commons.dto.api.AuthDTO;
import io.selrotia.dst.commons.dto.api.RegisterDTO;
import io.selrotia.dst.commons.exception.DstApiException;
import io.selrotia.dst.commons.exception.DstException;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PublicService {

    private static final Logger log = LogManager.getLogger(PublicService.class);

    private final AuthorityRepository authorityRepository;
    private final AuthRepository authRepository;
    private final StationRepository stationRepository;

    @Transactional
    public AuthDTO register(RegisterDTO dto) {
        Authority authority = authorityRepository.findById(dto.getAuthorityId())
                .orElseThrow(() -> new DstApiException(HttpStatus.NOT_ACCEPTABLE, "Η αρχή δεν βρέθηκε", AppCode.API_ERROR));
        // Aliases are unique only within one authority; the same alias may exist under another
        // authority.
        if (stationRepository.findByAuthorityAndAlias(authority, dto.getAlias()).isPresent()) {
            throw new DstApiException(HttpStatus.CONFLICT, "Ο σταθμός είναι ήδη καταχωρημένος στην αρχή", AppCode.API_ERROR);
        }

        Auth auth = new Auth();
        // A 36-character UUID loses its four hyphens, leaving a 32-character hex key.
        auth.setKey(UUID.randomUUID().toString().replace("-", ""));
        auth.setEnabled(true);
        auth.setHits(0L);
        // The Auth is saved first so the Station built below can reference it.
        authRepository.save(auth);

        Station station = new Station();
        station.setAuthority(authority);
        station.setAlias(dto.getAlias());
        station.setAuth(auth);
        stationRepository.save(station);
        log.info("Station {} registered in authority {}", station.getAlias(), authority.getId());

        return toAuthDTO(station);
    }

    @Transactional
    public AuthDTO update(RegisterDTO dto) {
        // The key is matched case-insensitively among enabled Auth rows only; a disabled key or a
        // key with no station both end in NOT_FOUND.
        Station station = authRepository.findByKeyIgnoreCaseAndEnabledIsTrue(dto.getKey())
                .flatMap(stationRepository::findByAuth)
                .orElseThrow(() -> new DstException(HttpStatus.NOT_FOUND, "Ο σταθμός δε μπόρεσε να αναγνωριστεί", AppCode.API_ERROR));
        Authority authority = authorityRepository.findById(dto.getAuthorityId())
                .orElseThrow(() -> new DstException(HttpStatus.NOT_ACCEPTABLE, "Η αρχή δεν βρέθηκε", AppCode.API_ERROR));
        // A match that is this same station is dropped, so keeping the current alias and authority
        // is not a conflict.
        if (stationRepository.findByAuthorityAndAlias(authority, dto.getAlias()).filter(other -> !other.getId().equals(station.getId())).isPresent()) {
            throw new DstException(HttpStatus.CONFLICT, "Ο σταθμός είναι ήδη καταχωρημένος στην αρχή", AppCode.API_ERROR);
        }

        // The Auth and its key stay unchanged; only the authority and alias change.
        station.setAuthority(authority);
        station.setAlias(dto.getAlias());
        stationRepository.save(station);
        log.info("Station {} moved to authority {}", station.getAlias(), authority.getId());

        return toAuthDTO(station);
    }

    /**
     * Reads the authority and key through the station's related entities, so both must be set on
     * the station.
     */
    private AuthDTO toAuthDTO(Station station) {
        AuthDTO authDTO = new AuthDTO();
        authDTO.setAuthorityId(station.getAuthority().getId());
        authDTO.setAlias(station.getAlias());
        authDTO.setKey(station.getAuth().getKey());
        return authDTO;
    }

    public PublicService(AuthorityRepository authorityRepository, AuthRepository authRepository,
                         StationRepository stationRepository) {
        this.authorityRepository = authorityRepository;
        this.authRepository = authRepository;
        this.stationRepository = stationRepository;
    }
}
