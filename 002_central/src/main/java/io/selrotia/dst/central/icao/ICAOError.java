/*
 * An immutable pair of error code and message attached to ICAO events. It can be created only
 * through the two factories, because the constructor is private.
 */
package io.selrotia.dst.central.icao;

import lombok.NonNull;

public class ICAOError {

    private final String errorCode;
    private final String errorMessage;

    /**
     * Lombok's NonNull makes a null argument throw NullPointerException; the enum's name becomes
     * the code, for example NO_FACE_DETECTED.
     */
    public static ICAOError of(@NonNull ICAOErrorType errorType, @NonNull String errorMessage) {
        return new ICAOError(errorType.name(), errorMessage);
    }

    public static ICAOError of(@NonNull String errorType, @NonNull String errorMessage) {
        return new ICAOError(errorType, errorMessage);
    }

    private ICAOError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public enum ICAOErrorType {
        VERILOOK_SDK_ERROR,
        GENERIC_BIOMETRIC_ERROR,
        NO_FACE_DETECTED,
        FILE_STORAGE_ERROR,
    }
}
