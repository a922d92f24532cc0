/*
 * Exposes the temp folder path and the ICAO threshold, both read from properties, through getters.
 */
package io.selrotia.dst.central.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ICAOConfiguration {

    @Value("${dst.temp}")
    private String tempFolder;

    @Value("${dst.icao.threshold}")
    private int icaoThreshold;

    public String getTempFolder() {
        return tempFolder;
    }

    public int getIcaoThreshold() {
        return icaoThreshold;
    }
}
