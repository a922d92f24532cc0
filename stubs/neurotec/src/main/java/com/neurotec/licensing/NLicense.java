/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.licensing;

import java.io.IOException;

public final class NLicense {

    private NLicense() {
    }

    /**
     * Stand-in for the licence server: no licence can be obtained, so this always refuses.
     */
    public static boolean obtainComponents(String address, String port, String components) throws IOException {
        return false;
    }
}
