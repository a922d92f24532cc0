/*
 * Spring Data queries over printouts: a lookup by file object name, and a count plus a paged find
 * for rows created before a date.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Printout;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PrintoutRepository extends JpaRepository<Printout, String> {

    /**
     * Returns an empty Optional when no printout has that file name.
     */
    Optional<Printout> findByFile(String file);

    long countAllByCreatedOnBefore(Date date);

    Page<Printout> findAllByCreatedOnBefore(Date date, Pageable pageable);
}
