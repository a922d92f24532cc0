/*
 * JPA entity holding a photo's file data as text with a timestamp; the caller assigns the string
 * id.
 */
package io.selrotia.dst.commons.domain.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class MyPhoto {

    @Id
    private String id;

    private Date ts;

    @Column(columnDefinition = "text")
    private String fileData;
}
