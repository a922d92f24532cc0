/*
 * Applicant demographic data as flat fields: names of the person and parents and their Latin
 * forms, birth details, gender, blood category, registry and address, contact, witness, issuing
 * department, fee and insurance numbers, replacement details and a hash. Every field is a String
 * except isReplacement, so dates and height travel as text, and no format is checked here.
 */
package io.selrotia.dst.commons.dto.flow;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DemographicDataDTO {

    private String id;

    private String surName;

    private String surNameLatin;

    private String firstName;

    private String firstNameLatin;

    private String fathername;

    private String fathernameLatin;

    private String fatherLastname;

    private String mothername;

    private String mothernameLatin;

    private String motherLastname;

    private String birthCountryId;

    private String birthCountryIcao;

    private String birthCountryDesc;

    private String birthPlaceDesc;

    private String birthPlaceDescLatin;

    private String birthdate;

    private String genderId;

    private String genderDesc;

    private String bloodCatId;

    private String bloodCatDesc;

    private String otaDesc;

    private String municipalRegistryNo;

    /**
     * Unlike the Double height in IdentityPersonalDetailsDTO, this is text, so converting between
     * the two needs parsing.
     */
    private String height;

    private String addressAreaDesc;

    private String addressPostCode;

    private String phone;

    private String email;

    private String witnessSurname;

    private String witnessName;

    private String witnessId;

    private String witnessIdtype;

    private String witnessIdtypeDesc;

    private String issuerDeptCode;

    private String issuerDeptDesc;

    private String feeNumber;

    private String insuranceNo;

    /**
     * An Integer rather than a boolean, so it can be null as well as any number.
     */
    private Integer isReplacement;

    private String adtReplacementReasonId;

    private String adtReplacementReasonDesc;

    private String adtAnt;

    private String hash;
}
