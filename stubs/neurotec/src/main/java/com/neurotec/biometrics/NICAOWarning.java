/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics;

public enum NICAOWarning {
    FACE_NOT_DETECTED,
    ROLL,
    PITCH,
    YAW,
    TOO_NEAR,
    TOO_FAR,
    TOO_NORTH,
    TOO_SOUTH,
    TOO_EAST,
    TOO_WEST
}
