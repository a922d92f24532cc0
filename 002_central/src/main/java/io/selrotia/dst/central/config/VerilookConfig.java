/*
 * Holds the VeriLook settings and lazily builds one shared NBiometricClient. The first call to
 * getBiometricClient runs init, which sets all face analysis options from the single ICAO flag and
 * requests each configured license from the license manager. Later calls return the same client.
 * Licenses that were obtained are recorded in enabledLicenses, which a getter exposes alongside
 * the raw settings.
 */
package io.selrotia.dst.central.config;

import com.neurotec.biometrics.client.NBiometricClient;
import com.neurotec.licensing.NLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VerilookConfig {

    private static final Logger log = LogManager.getLogger(VerilookConfig.class);

    @Value("${dst.verilook.license.manager.address}")
    private String verilookLicenseManagerAddress;

    @Value("${dst.verilook.license.manager.port}")
    private String verilookLicenseManagerPort;

    @Value("${dst.verilook.enabled.licenses}")
    private List<String> licenses;

    @Value("${dst.verilook.modules.icao.enabled}")
    private boolean icaoEnabled;

    private NBiometricClient biometricClient;
    /**
     * A license is added only after it has been obtained, so a license whose request failed is
     * absent here.
     */
    private final List<String> enabledLicenses = new ArrayList<>();

    private NBiometricClient init() {
        this.biometricClient = new NBiometricClient();
        // All six face options follow one flag: with ICAO disabled, the compliance check and the
        // gender, emotion, ethnicity and age estimates are all off.
        this.biometricClient.setFacesCheckIcaoCompliance(icaoEnabled);
        this.biometricClient.setFacesDetectProperties(icaoEnabled);
        this.biometricClient.setFacesDetermineGender(icaoEnabled);
        this.biometricClient.setFacesRecognizeEmotion(icaoEnabled);
        this.biometricClient.setFacesDetermineEthnicity(icaoEnabled);
        this.biometricClient.setFacesDetermineAge(icaoEnabled);
        log.info("Set ICAO Compliance check flag to {}", icaoEnabled);
        log.info("Enabling licenses, Total Licenses to enable {}", licenses.size());
        // Licenses that are already enabled are filtered out, so running init again does not
        // request them a second time.
        licenses.stream().filter(lic -> !enabledLicenses.contains(lic))
                .forEach(lic -> {
                    log.info("Try to enable license {}", lic);
                    try {
                        boolean state = NLicense.obtainComponents(verilookLicenseManagerAddress, verilookLicenseManagerPort, lic);
                        if (!state) {
                            log.error("Unable to obtain license: {}", lic);
                        } else {
                            enabledLicenses.add(lic);
                            log.info("License {} obtained/enabled successfully", lic);
                        }
                    } catch (IOException e) {
                        // An I/O error for one license is logged and the loop moves on to the
                        // next; the client is returned either way.
                        log.error("Unable to obtain license: {} {}", lic, e);
                    }
                });
        return biometricClient;
    }

    public NBiometricClient getBiometricClient() {
        // The null check means init runs only while no client has been built yet.
        return Optional.ofNullable(biometricClient).orElseGet(this::init);
    }

    public String getVerilookLicenseManagerAddress() {
        return verilookLicenseManagerAddress;
    }

    public String getVerilookLicenseManagerPort() {
        return verilookLicenseManagerPort;
    }

    public List<String> getLicenses() {
        return licenses;
    }

    public boolean isIcaoEnabled() {
        return icaoEnabled;
    }

    public List<String> getEnabledLicenses() {
        return enabledLicenses;
    }
}
