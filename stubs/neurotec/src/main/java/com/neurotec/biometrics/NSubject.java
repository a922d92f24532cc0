/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics;

import java.util.ArrayList;
import java.util.List;

public class NSubject {

    private final List<NFace> faces = new ArrayList<>();

    public List<NFace> getFaces() {
        return faces;
    }
}
