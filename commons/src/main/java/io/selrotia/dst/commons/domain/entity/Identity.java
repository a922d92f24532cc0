/*
 * JPA entity tying an application's captured objects together: one photo, signature, printout and
 * two fingerprints. It also holds person and witness details as JSON, plus fingerprintTemporary
 * and fingerprintPermanent flags, each with a description.
 */
package io.selrotia.dst.commons.domain.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Identity {

    /**
     * The id of its application
     */
    @Id
    private Long id;

    @OneToOne
    private Photo photo;

    @OneToOne
    private Signature signature;

    /**
     * There are two one-to-one fingerprint slots, and IdentityRepository checks both when asking
     * whether a fingerprint is in use.
     */
    @OneToOne
    private Fingerprint fingerprint1;

    @OneToOne
    private Fingerprint fingerprint2;

    @OneToOne
    private Printout printout;

    /**
     * IdentityPersonalDetailsDTO as JSON
     */
    @Column(columnDefinition = "text")
    private String personDetails;

    /**
     * IdentityWitnessDetailsDTO as JSON
     */
    @Column(columnDefinition = "text")
    private String witnessDetails;

    private Boolean fingerprintTemporary;

    private Boolean fingerprintPermanent;

    private String fingerprintTemporaryDesc;

    private String fingerprintPermanentDesc;
}
