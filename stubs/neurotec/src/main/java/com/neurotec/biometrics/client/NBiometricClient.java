/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics.client;

import com.neurotec.biometrics.NBiometricStatus;
import com.neurotec.biometrics.NSubject;
import com.neurotec.util.concurrent.CompletionHandler;

public class NBiometricClient {

    private boolean facesCheckIcaoCompliance;
    private boolean facesDetectProperties;
    private boolean facesDetermineGender;
    private boolean facesRecognizeEmotion;
    private boolean facesDetermineEthnicity;
    private boolean facesDetermineAge;

    /**
     * No licence is ever obtained with this stand-in, so template creation fails as the SDK's
     * does without one: the handler is told that it failed.
     */
    public <A> void createTemplate(NSubject subject, A attachment,
                                   CompletionHandler<NBiometricStatus, ? super A> handler) {
        handler.failed(new IllegalStateException("Face template extraction is not licensed: no licence was obtained"), attachment);
    }

    public void setFacesCheckIcaoCompliance(boolean value) {
        this.facesCheckIcaoCompliance = value;
    }

    public void setFacesDetectProperties(boolean value) {
        this.facesDetectProperties = value;
    }

    public void setFacesDetermineGender(boolean value) {
        this.facesDetermineGender = value;
    }

    public void setFacesRecognizeEmotion(boolean value) {
        this.facesRecognizeEmotion = value;
    }

    public void setFacesDetermineEthnicity(boolean value) {
        this.facesDetermineEthnicity = value;
    }

    public void setFacesDetermineAge(boolean value) {
        this.facesDetermineAge = value;
    }
}
