/*
 * Spring Data access to heartbeats, keyed by string id.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Heartbeat;
import io.selrotia.dst.commons.domain.entity.Station;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HeartbeatRepository extends JpaRepository<Heartbeat, String> {

    /**
     * Expects at most one heartbeat per station; a second row for the same station makes this call
     * throw.
     */
    Optional<Heartbeat> findByStation(Station station);
}
