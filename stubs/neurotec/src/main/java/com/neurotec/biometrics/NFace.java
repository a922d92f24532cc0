/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.biometrics;

import com.neurotec.images.NImage;

import java.util.ArrayList;
import java.util.List;

public class NFace {

    private NImage image;
    private final List<NLAttributes> objects = new ArrayList<>();

    public void setImage(NImage image) {
        this.image = image;
    }

    public String getFileName() {
        return image == null ? null : image.getFileName();
    }

    public List<NLAttributes> getObjects() {
        return objects;
    }
}
