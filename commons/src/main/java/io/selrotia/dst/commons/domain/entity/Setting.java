/*
 * JPA entity for one setting, with both key and value stored as strings and the key as the primary
 * key.
 */
package io.selrotia.dst.commons.domain.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Setting {

    /**
     * The column names avoid key and value, which some SQL dialects reserve.
     */
    @Id
    @Column(name = "setting_key")
    private String key;

    @Column(name = "setting_value")
    private String value;
}
