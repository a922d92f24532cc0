/*
 * Lists the photo quality checks, each pairing a camelCase key with a Greek description. values()
 * returns the constants in the declared order, so any output built by iterating them keeps that
 * order.
 */
package io.selrotia.dst.commons.config;

/**
 * The ICAO checks evaluated on a photo; the key is the one sent to the stations.
 */
public enum ICAOCheck {
    EYES_OPEN("eyesOpen", "Ανοιχτά μάτια"),
    MOUTH_OPEN("mouthOpen", "Κλειστό στόμα"),
    LOOKING_AWAY("lookingAway", "Βλέμμα προς την κάμερα"),
    BACKGROUND_UNIFORMITY("backgroundUniformity", "Ομοιόμορφο φόντο"),
    GRAYSCALE_DENSITY("grayscaleDensity", "Πυκνότητα αποχρώσεων του γκρι"),
    SATURATION("saturation", "Κορεσμός"),
    SHARPNESS("sharpness", "Ευκρίνεια"),
    CONTRAST("contrast", "Αντίθεση"),
    RESOLUTION("resolution", "Ανάλυση"),
    MOTION_BLUR("motionBlur", "Θάμπωμα κίνησης"),
    OVEREXPOSURE("overexposure", "Υπερέκθεση"),
    UNDEREXPOSURE("underexposure", "Υποέκθεση"),
    PIXELATION("pixelation", "Εικονοστοιχειοποίηση"),
    OCCLUSION("occlusion", "Κάλυψη προσώπου"),
    FACE_DARKNESS("faceDarkness", "Σκοτεινό πρόσωπο"),
    WASHED_OUT("washedOut", "Ξεθωριασμένα χρώματα"),
    SKIN_REFLECTION("skinReflection", "Αντανακλάσεις στο δέρμα"),
    GLASSES_REFLECTION("glassesReflection", "Αντανακλάσεις στα γυαλιά"),
    DARK_GLASSES("darkGlasses", "Σκούρα γυαλιά"),
    HEAVY_FRAME_GLASSES("heavyFrameGlasses", "Γυαλιά με χοντρό σκελετό"),
    HEAD_COVERING("headCovering", "Κάλυμμα κεφαλής"),
    SMILE("smile", "Χαμόγελο");

    /**
     * Each key is distinct and equals the constant name in lower camel case; for example,
     * EYES_OPEN gives eyesOpen and HEAVY_FRAME_GLASSES gives heavyFrameGlasses. Renaming a key
     * changes the text the stations receive.
     */
    private final String key;
    private final String description;

    ICAOCheck(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
