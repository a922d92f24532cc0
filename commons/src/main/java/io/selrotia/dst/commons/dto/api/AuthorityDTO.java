/*
 * Transfer shape with the same three fields as the Authority entity.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AuthorityDTO {

    private String id;

    private String code;

    private String name;
}
