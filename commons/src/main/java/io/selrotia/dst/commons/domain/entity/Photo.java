/*
 * JPA entity for one captured photo: owning station, state stored by name, creation and update
 * times, the object name in storage, an encoded copy, and the check results as JSON text.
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
public class Photo {

    @Id
    private String id;

    private String name;

    /**
     * Object name in the photos bucket
     */
    private String image;

    @ManyToOne
    private Station station;

    @Enumerated(EnumType.STRING)
    private ObjectState state;

    /**
     * The age-based queries in PhotoRepository filter on createdOn; updatedOn takes no part in
     * them.
     */
    private Date createdOn;

    private Date updatedOn;

    @Column(columnDefinition = "text")
    private String imageEncoded;

    /**
     * ICAOResponseDTO as JSON
     */
    @Column(columnDefinition = "text")
    private String checks;
}
