/*
 * Registration body holding an authority id, a station alias and an API key, all as strings.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RegisterDTO {

    private String authorityId;

    private String alias;

    private String key;
}
