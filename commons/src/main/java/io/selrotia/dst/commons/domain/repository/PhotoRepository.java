/*
 * Spring Data queries over photos: a lookup by storage object name, and a count plus a paged find
 * for rows created before a date.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Photo;

import java.util.Date;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PhotoRepository extends JpaRepository<Photo, String> {

    /**
     * Returns an empty Optional when no photo has that image name.
     */
    Optional<Photo> findByImage(String image);

    long countAllByCreatedOnBefore(Date date);

    Page<Photo> findAllByCreatedOnBefore(Date date, Pageable pageable);
}
