/*
 * Reads configuration values from the settings repository by key, storing any missing key with a
 * default on its first read. Each ICAO map has one entry per ICAOCheck, keyed by the check's key,
 * while the stored key adds a fixed prefix to that key. The defaults are 50 for low thresholds, 75
 * for high thresholds, and the check's description for texts.
 */
package io.selrotia.dst.commons.service;

import io.selrotia.dst.commons.config.ICAOCheck;
import io.selrotia.dst.commons.config.SettingKey;
import io.selrotia.dst.commons.domain.entity.Setting;
import io.selrotia.dst.commons.domain.repository.SettingRepository;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettingService {

    private static final String ICAO_LOW_THRESHOLD = "ICAO_LowThreshold_";
    private static final String ICAO_HIGH_THRESHOLD = "ICAO_HighThreshold_";
    private static final String ICAO_TEXT = "ICAO_Text_";

    private final SettingRepository settingRepository;

    /**
     * The cleanup and NIST getters behave the same way, both looking up the enum constant's name.
     */
    public Setting getCleanupSetting(SettingKey key, String defaultValue) {
        return getSetting(key.name(), defaultValue);
    }

    public Setting getNistSetting(SettingKey key, String defaultValue) {
        return getSetting(key.name(), defaultValue);
    }

    public Map<String, Integer> getICAOLowThresholds() {
        Map<String, Integer> thresholds = new HashMap<>();
        for (ICAOCheck check : ICAOCheck.values()) {
            // Integer.parseInt throws NumberFormatException if a stored value is not a whole
            // number, which fails the whole map.
            thresholds.put(check.getKey(), Integer.parseInt(getSetting(ICAO_LOW_THRESHOLD + check.getKey(), "50").getValue()));
        }
        return thresholds;
    }

    public Map<String, Integer> getICAOHighThresholds() {
        Map<String, Integer> thresholds = new HashMap<>();
        for (ICAOCheck check : ICAOCheck.values()) {
            // As with the low thresholds, each missing key is saved here with its default, 75,
            // during this loop.
            thresholds.put(check.getKey(), Integer.parseInt(getSetting(ICAO_HIGH_THRESHOLD + check.getKey(), "75").getValue()));
        }
        return thresholds;
    }

    public Map<String, String> getICAOTexts() {
        Map<String, String> texts = new HashMap<>();
        for (ICAOCheck check : ICAOCheck.values()) {
            texts.put(check.getKey(), getSetting(ICAO_TEXT + check.getKey(), check.getDescription()).getValue());
        }
        return texts;
    }

    /**
     * The setting under the key, saved with the default value first if it is absent.
     */
    private Setting getSetting(String key, String defaultValue) {
        // Once a default is saved, later reads return the stored value, even if a different
        // default is passed in.
        return settingRepository.findById(key).orElseGet(() -> {
            Setting setting = new Setting();
            setting.setKey(key);
            setting.setValue(defaultValue);
            return settingRepository.save(setting);
        });
    }

    public SettingService(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }
}
