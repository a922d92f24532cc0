/*
 * JPA entity for one captured signature: owning station, state stored by name, creation time,
 * error text, length and point counts, the object name in storage and an encoded image. The caller
 * assigns the string id.
 */
package io.selrotia.dst.commons.domain.entity;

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
public class Signature {

    @Id
    private String id;

    /**
     * Object name in the signatures bucket
     */
    private String image;

    @ManyToOne
    private Station station;

    @Enumerated(EnumType.STRING)
    private ObjectState state;

    private Date createdOn;

    @Column(columnDefinition = "text")
    private String error;

    /**
     * length and points are nullable Integers, so unset values read back as null rather than 0.
     */
    private Integer length;

    private Integer points;

    @Column(columnDefinition = "text")
    private String imageEncoded;
}
