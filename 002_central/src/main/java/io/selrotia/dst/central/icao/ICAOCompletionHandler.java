/*
 * Receives the result of an asynchronous ICAO check on a subject and turns it into Spring
 * application events for the image named at construction. When the status is OK, every attribute
 * object of every face yields one event: a valid event if its biometric type includes FACE, and an
 * invalid event coded NO_FACE_DETECTED otherwise. Any other status yields a single invalid event
 * coded with the status name. A thrown failure yields a FailedICAOEvent, and the handler itself is
 * the source of every event.
 */
package io.selrotia.dst.central.icao;

import com.neurotec.biometrics.NBiometricStatus;
import com.neurotec.biometrics.NBiometricType;
import com.neurotec.biometrics.NSubject;
import com.neurotec.util.concurrent.CompletionHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;

public class ICAOCompletionHandler implements CompletionHandler<NBiometricStatus, Object> {

    private static final Logger log = LogManager.getLogger(ICAOCompletionHandler.class);
    private final String image;
    private final NSubject nSubject;
    private final ApplicationEventPublisher appEventPublisher;

    @Override
    public void completed(NBiometricStatus nBiometricStatus, Object currentObj) {
        log.info("ICAO Check completed successfully, Biometric Status {}", nBiometricStatus);
        // If the status is OK but there are no faces or no attribute objects, the loops run zero
        // times and no event is published for that image.
        if (nBiometricStatus == NBiometricStatus.OK) {
            nSubject.getFaces()
                    .stream()
                    .forEach(it -> {
                        log.info("ICAO Check for image {}, completed.", it.getFileName());
                        it.getObjects()
                                .stream()
                                .forEach(
                                        obj -> {
                                            log.info("Biometric type detected: {}", obj.getBiometricType());
                                            if (obj.getBiometricType().contains(NBiometricType.FACE)) {
                                                // Inside the lambda, this still refers to the
                                                // handler; one image with two detected faces
                                                // publishes two events, each carrying its own
                                                // attributes.
                                                appEventPublisher.publishEvent(new ICAOEvent.ValidImageICAOEvent(this, image, obj));
                                            } else {
                                                appEventPublisher.publishEvent(
                                                        new ICAOEvent.InvalidImageICAOEvent(
                                                                this, image,
                                                                ICAOError.of(ICAOError.ICAOErrorType.NO_FACE_DETECTED, "No Face detected in the image.")
                                                        )
                                                );
                                            }
                                        }
                                );
                    });
        } else {
            appEventPublisher.publishEvent(
                    new ICAOEvent.InvalidImageICAOEvent(
                            this, image,
                            ICAOError.of(nBiometricStatus.name(), "Unable to process image for ICAO.")
                    )
            );
        }
    }

    @Override
    public void failed(Throwable throwable, Object o) {
        log.error("Unable to process image for ICAO,", throwable);
        appEventPublisher.publishEvent(
                new ICAOEvent.FailedICAOEvent(
                        this, image,
                        ICAOError.of(ICAOError.ICAOErrorType.GENERIC_BIOMETRIC_ERROR, "Unable to process image for ICAO.")
                ));
    }

    public ICAOCompletionHandler(String image, NSubject nSubject, ApplicationEventPublisher appEventPublisher) {
        this.image = image;
        this.nSubject = nSubject;
        this.appEventPublisher = appEventPublisher;
    }
}
