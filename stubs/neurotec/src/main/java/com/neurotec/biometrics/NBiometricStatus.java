/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics;

public enum NBiometricStatus {
    NONE,
    OK,
    BAD_OBJECT
}
