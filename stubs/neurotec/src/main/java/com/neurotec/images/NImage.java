/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.images;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NImage {

    private final String fileName;

    private NImage(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reads the image file; a file that is not an image gives an IOException, as the SDK does.
     */
    public static NImage fromFile(String fileName) throws IOException {
        BufferedImage image = ImageIO.read(new File(fileName));
        if (image == null) {
            throw new IOException("Not a supported image: " + fileName);
        }
        return new NImage(fileName);
    }

    public String getFileName() {
        return fileName;
    }
}
