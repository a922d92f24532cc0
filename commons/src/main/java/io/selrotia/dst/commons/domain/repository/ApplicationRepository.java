/*
 * Spring Data queries over applications, derived from the method names. Each count method pairs
 * with a paged find that takes the same filters, so a caller can size a job and then page through
 * it.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.config.flow.ApplicationState;
import io.selrotia.dst.commons.domain.entity.Application;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ApplicationRepository extends JpaRepository<Application, Long> {

    long countAllByState(ApplicationState state);

    Page<Application> findAllByState(ApplicationState state, Pageable pageable);

    long countAllByStateIn(List<ApplicationState> states);

    Page<Application> findAllByStateIn(List<ApplicationState> states, Pageable pageable);

    long countAllByStateAndCreatedOnBefore(ApplicationState state, Date date);

    Page<Application> findAllByStateAndCreatedOnBefore(ApplicationState state, Date date, Pageable pageable);

    /**
     * Returns the oldest application in the given state, with ties on createdOn going to the lower
     * id. For example, ids 7 and 4 created at the same time give 4. The Optional is empty when no
     * application matches.
     */
    Optional<Application> findFirstByStateOrderByCreatedOnAscIdAsc(ApplicationState state);
}
