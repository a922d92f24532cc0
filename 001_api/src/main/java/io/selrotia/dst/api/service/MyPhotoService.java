/*
 * Forwards MyPhoto lookup requests to ApiProducer and turns any producer failure into an
 * INTERNAL_SERVER_ERROR DstException, so callers see a single error type.
 */
package io.selrotia.dst.api.service;

import io.selrotia.dst.commons.config.AppCode;
import io.selrotia.dst.commons.dto.api.MyPhotoRequest;
import io.selrotia.dst.commons.exception.DstException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MyPhotoService {

    private static final Logger log = LogManager.getLogger(MyPhotoService.class);

    private final ApiProducer producer;

    /**
     * Nothing is returned here; the method only sends the request.
     */
    public void requestMyPhoto(MyPhotoRequest request) {

        try {
            producer.requestMyPhoto(request);
        } catch (Exception e) {
            throw new DstException(HttpStatus.INTERNAL_SERVER_ERROR, "Σφάλμα κατά το αίτημα αναζήτησης φωτογραφίας στο MyPhoto", AppCode.API_ERROR);
        }
    }

    public MyPhotoService(ApiProducer producer) {
        this.producer = producer;
    }

}
