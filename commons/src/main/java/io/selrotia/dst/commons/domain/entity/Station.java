/*
 * JPA entity for a capture station, with a database-generated id, its authority, an alias and its
 * one API key credential.
 */
package io.selrotia.dst.commons.domain.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Station {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * StationRepository finds a station by this authority together with its alias.
     */
    @ManyToOne
    private Authority authority;

    private String alias;

    @OneToOne
    private Auth auth;
}
