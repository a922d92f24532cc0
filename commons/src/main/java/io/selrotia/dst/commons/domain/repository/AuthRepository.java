/*
 * Spring Data lookup of API key records.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Auth;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuthRepository extends JpaRepository<Auth, Long> {

    /**
     * Matches the key ignoring case, and only when enabled is true, so a disabled key gives an
     * empty Optional.
     */
    Optional<Auth> findByKeyIgnoreCaseAndEnabledIsTrue(String key);
}
