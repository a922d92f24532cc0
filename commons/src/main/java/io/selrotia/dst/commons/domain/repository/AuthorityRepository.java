/*
 * Spring Data access to authorities, with a lookup by code.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Authority;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuthorityRepository extends JpaRepository<Authority, String> {

    /**
     * Returns an empty Optional when no authority has the code; more than one match throws.
     */
    Optional<Authority> findByCode(String code);
}
