/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics;

public enum NBiometricAttributeId {
    EYES_OPEN,
    MOUTH_OPEN,
    LOOKING_AWAY,
    BACKGROUND_UNIFORMITY,
    GRAYSCALE_DENSITY,
    SATURATION,
    SHARPNESS,
    CONTRAST,
    RESOLUTION,
    MOTION_BLUR,
    OVEREXPOSURE,
    UNDEREXPOSURE,
    PIXELATION,
    OCCLUSION,
    FACE_DARKNESS,
    WASHED_OUT,
    SKIN_REFLECTION,
    GLASSES_REFLECTION,
    DARK_GLASSES,
    HEAVY_FRAME_GLASSES,
    HEAD_COVERING,
    SMILE
}
