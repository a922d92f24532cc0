/*
 * Spring Data queries over fingerprints: a lookup by storage object name, and a count plus a paged
 * find for rows created before a date.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Fingerprint;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface FingerprintRepository extends JpaRepository<Fingerprint, String> {

    /**
     * Returns an empty Optional when no fingerprint has that image name.
     */
    Optional<Fingerprint> findByImage(String image);

    long countAllByCreatedOnBefore(Date date);

    Page<Fingerprint> findAllByCreatedOnBefore(Date date, Pageable pageable);
}
