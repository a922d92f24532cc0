/*
 * Spring Data queries over signatures: a lookup by storage object name, and a count plus a paged
 * find for rows created before a date.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Signature;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SignatureRepository extends JpaRepository<Signature, String> {

    /**
     * Returns an empty Optional when no signature has that image name.
     */
    Optional<Signature> findByImage(String image);

    long countAllByCreatedOnBefore(Date date);

    Page<Signature> findAllByCreatedOnBefore(Date date, Pageable pageable);
}
