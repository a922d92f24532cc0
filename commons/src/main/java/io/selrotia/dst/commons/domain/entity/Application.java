/*
 * JPA entity for one application: its state, creation time, owning authority, demographic code,
 * and two text columns holding JSON and an encoded NIST transaction. The id has no generator, so
 * callers must set it before saving; Identity reuses the same id.
 */
package io.selrotia.dst.commons.domain.entity;

import io.selrotia.dst.commons.config.flow.ApplicationState;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Application {

    @Id
    private Long id;

    /**
     * Stored by constant name, so renaming an ApplicationState constant makes existing rows fail
     * to load.
     */
    @Enumerated(EnumType.STRING)
    private ApplicationState state;

    private Date createdOn;

    private String demographicCode;

    /**
     * DemographicDataDTO as JSON
     */
    @Column(columnDefinition = "text")
    private String demographicData;

    @ManyToOne
    private Authority authority;

    /**
     * Base64 of the encrypted NIST transaction
     */
    @Column(columnDefinition = "text")
    private String nist;
}
