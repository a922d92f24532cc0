/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class NLAttributes {

    private final EnumSet<NBiometricType> biometricType;
    private final EnumSet<NICAOWarning> icaoWarnings;
    private final Map<NBiometricAttributeId, Integer> attributeValues;

    public NLAttributes(EnumSet<NBiometricType> biometricType, EnumSet<NICAOWarning> icaoWarnings,
                        Map<NBiometricAttributeId, Integer> attributeValues) {
        this.biometricType = biometricType;
        this.icaoWarnings = icaoWarnings;
        this.attributeValues = new EnumMap<>(NBiometricAttributeId.class);
        this.attributeValues.putAll(attributeValues);
    }

    public EnumSet<NBiometricType> getBiometricType() {
        return biometricType;
    }

    public EnumSet<NICAOWarning> getIcaoWarnings() {
        return icaoWarnings;
    }

    public int getAttributeValue(NBiometricAttributeId id) {
        return attributeValues.getOrDefault(id, 0);
    }
}
