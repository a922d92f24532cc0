/*
 * Spring Data lookups of stations, either by authority and alias or by their API key record.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Auth;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.entity.Station;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StationRepository extends JpaRepository<Station, Long> {

    Optional<Station> findByAuthorityAndAlias(Authority authority, String alias);

    /**
     * Station holds the Auth link, so this finds the station that owns a matched key.
     */
    Optional<Station> findByAuth(Auth auth);
}
