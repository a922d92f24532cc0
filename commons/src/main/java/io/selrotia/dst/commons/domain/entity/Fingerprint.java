/*
 * JPA entity for one captured fingerprint: owning station, processing state, error text, hand and
 * finger, image metrics, the object name in storage and two encoded copies. The caller assigns the
 * string id, and state and hand are stored by constant name.
 */
package io.selrotia.dst.commons.domain.entity;

import io.selrotia.dst.commons.config.FingerprintConfig;
import io.selrotia.dst.commons.config.ObjectState;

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
public class Fingerprint {

    @Id
    private String id;

    @ManyToOne
    private Station station;

    @Enumerated(EnumType.STRING)
    private ObjectState state;

    private Date createdOn;

    @Column(columnDefinition = "text")
    private String error;

    @Enumerated(EnumType.STRING)
    private FingerprintConfig.Hand hand;

    /**
     * Finger position code: FingerprintConfig.Right maps 1 to 5 and Left maps 6 to 10.
     */
    private Integer finger;

    private Integer ppi;

    private Integer height;

    private Integer width;

    private Integer quality;

    /**
     * Object name in the fingerprints bucket
     */
    private String image;

    /**
     * JPEG preview
     */
    @Column(columnDefinition = "text")
    private String imageEncoded;

    @Column(columnDefinition = "text")
    private String wsqEncoded;
}
