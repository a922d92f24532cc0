/*
 * JPA entity for a generated document: its object name in storage, a flow value, state stored by
 * name, creation time and an encoded copy. Unlike Photo and Signature, it has no station link, and
 * the caller assigns the string id.
 */
package io.selrotia.dst.commons.domain.entity;

import io.selrotia.dst.commons.config.ObjectState;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Printout {

    @Id
    private String id;

    /**
     * Object name in the documents bucket
     */
    private String file;

    private String flow;

    @Enumerated(EnumType.STRING)
    private ObjectState state;

    private Date createdOn;

    @Column(columnDefinition = "text")
    private String fileEncoded;
}
