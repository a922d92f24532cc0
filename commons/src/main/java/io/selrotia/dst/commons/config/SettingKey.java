package io.selrotia.dst.commons.config;

/**
 * Names of the scheduled task settings; the exact mixed-case spelling is each constant's name.
 */
public enum SettingKey {
    CLEANUP_TaskInterval, CLEANUP_TaskTimer, NIST_TaskInterval, NIST_TaskTimer
}
