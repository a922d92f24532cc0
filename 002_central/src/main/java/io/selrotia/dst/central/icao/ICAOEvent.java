/*
 * Application events that report the outcome of an ICAO check, each identified by the image file
 * name. The abstract base holds that name. ValidImageICAOEvent adds the detected face attributes,
 * while InvalidImageICAOEvent, for an image that was not accepted, and FailedICAOEvent, for a
 * processing failure, each add an ICAOError.
 */
package io.selrotia.dst.central.icao;

import com.neurotec.biometrics.NLAttributes;

import lombok.NonNull;

import org.springframework.context.ApplicationEvent;

public abstract class ICAOEvent extends ApplicationEvent {

    private final String filename;

    /**
     * Lombok's NonNull rejects a null file name with NullPointerException, and ApplicationEvent
     * rejects a null source.
     */
    public ICAOEvent(Object source, @NonNull String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public static class ValidImageICAOEvent extends ICAOEvent {

        private final NLAttributes attributes;

        public ValidImageICAOEvent(Object source, @NonNull String filename, @NonNull NLAttributes attributes) {
            super(source, filename);
            this.attributes = attributes;
        }

        public NLAttributes getAttributes() {
            return attributes;
        }
    }

    public static class InvalidImageICAOEvent extends ICAOEvent {

        private final ICAOError error;

        public InvalidImageICAOEvent(Object source, @NonNull String filename, @NonNull ICAOError error) {
            super(source, filename);
            this.error = error;
        }

        public ICAOError getError() {
            return error;
        }
    }

    public static class FailedICAOEvent extends ICAOEvent {

        private final ICAOError error;

        public FailedICAOEvent(Object source, @NonNull String filename, @NonNull ICAOError error) {
            super(source, filename);
            this.error = error;
        }

        public ICAOError getError() {
            return error;
        }
    }
}
