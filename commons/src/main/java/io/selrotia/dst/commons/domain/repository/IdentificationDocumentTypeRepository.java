/*
 * Spring Data CRUD access to IdentificationDocumentType entities, keyed by a string id.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.IdentificationDocumentType;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IdentificationDocumentTypeRepository extends JpaRepository<IdentificationDocumentType, String> {
}
