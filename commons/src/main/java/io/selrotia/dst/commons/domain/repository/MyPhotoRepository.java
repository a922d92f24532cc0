/*
 * Spring Data queries for MyPhoto rows older than a date whose fileData is still set.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.MyPhoto;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface MyPhotoRepository extends JpaRepository<MyPhoto, String> {

    /**
     * Rows with null fileData are left out of both the count and the page.
     */
    long countAllByTsBeforeAndFileDataNotNull(Date date);

    Page<MyPhoto> findAllByTsBeforeAndFileDataNotNull(Date date, Pageable pageable);
}
