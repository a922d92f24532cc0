/*
 * Holds a witness's last name, first name and document number as mutable Lombok bean properties.
 */
package io.selrotia.dst.commons.dto.flow;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class IdentityWitnessDetailsDTO {

    private String lastname;

    private String firstname;

    private String documentNumber;
}
