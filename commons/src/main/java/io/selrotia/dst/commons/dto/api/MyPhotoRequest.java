/*
 * Request body with a protocol id and a transaction id, both strings.
 */
package io.selrotia.dst.commons.dto.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MyPhotoRequest {

    private String protocolId;

    private String transactionId;
}
