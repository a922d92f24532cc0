/*
 * JPA entity recording a station heartbeat: when it arrived, a delay value and a version string,
 * under a caller-assigned id.
 */
package io.selrotia.dst.commons.domain.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Heartbeat {

    @Id
    private String id;

    @ManyToOne
    private Station station;

    /**
     * When the heartbeat was received
     */
    @Column(name = "received_on")
    private Date timestamp;

    private Long delay;

    private String version;
}
