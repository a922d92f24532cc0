/*
 * Person details for an identity: names in Greek and Latin forms, parents' names, birth date and
 * place, country, citizenship, height, registration number, address, contact and deposit number.
 */
package io.selrotia.dst.commons.dto.flow;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class IdentityPersonalDetailsDTO {

    private String lastnameGreek;

    private String lastnameLatin;

    private String firstnameGreek;

    private String firstnameLatin;

    private String fatherFirstnameGreek;

    private String fatherFirstnameLatin;

    private String fatherLastnameGreek;

    private String motherFirstnameGreek;

    private String motherFirstnameLatin;

    private String motherLastnameGreek;

    private String birthDate;

    private String birthPlaceGreek;

    private String birthPlaceLatin;

    private String birthCountry;

    private String citizen;

    /**
     * The only numeric field; as a Double, a missing height reads as null rather than 0.
     */
    private Double height;

    private String registrationNo;

    private String address;

    private String postCode;

    private String town;

    private String phone;

    private String email;

    private String depositNo;
}
