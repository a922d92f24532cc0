/*
 * JPA entity for an authority, keyed by a string id the caller assigns; AuthorityRepository also
 * looks it up by code.
 */
package io.selrotia.dst.commons.domain.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Authority {

    @Id
    private String id;

    private String code;

    private String name;
}
