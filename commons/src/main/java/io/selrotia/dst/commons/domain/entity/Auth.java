/*
 * JPA entity for a station's API key credential, with an on/off switch and a hit counter. The
 * database generates the id.
 */
package io.selrotia.dst.commons.domain.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Auth {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The station's API key
     */
    @Column(name = "api_key", unique = true)
    private String key;

    /**
     * This is a Boolean wrapper, and a null value is not matched by
     * findByKeyIgnoreCaseAndEnabledIsTrue.
     */
    private Boolean enabled;

    private Long hits;
}
