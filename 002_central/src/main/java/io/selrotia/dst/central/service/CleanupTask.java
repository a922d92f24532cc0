/*
 * Runs a cleanup pass on a fixed one-second tick, but does the real work only once every N ticks.
 * N is a stored interval setting, and a second stored setting counts the ticks in between. Each
 * cleanup step on CleanupService is switched on or off by a property flag, and the steps run in a
 * fixed order. The one exception is myPhotoTable, which has no flag. Any exception stops the steps
 * that remain; it is logged, and the tick ends.
 */
package io.selrotia.dst.central.service;

import io.selrotia.dst.commons.config.SettingKey;
import io.selrotia.dst.commons.domain.entity.Setting;
import io.selrotia.dst.commons.domain.repository.SettingRepository;
import io.selrotia.dst.commons.service.SettingService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class CleanupTask {

    private static final Logger log = LogManager.getLogger(CleanupTask.class);

    /**
     * The flags are injected once from properties and have no default value, so each dst.cleanup
     * key must be present for the bean to be created.
     */
    @Value("${dst.cleanup.applications}")
    private Boolean doApplications;

    @Value("${dst.cleanup.bucket.fingerprint}")
    private Boolean doBucketFingerprint;

    @Value("${dst.cleanup.bucket.photo}")
    private Boolean doBucketPhoto;

    @Value("${dst.cleanup.bucket.signature}")
    private Boolean doBucketSignature;

    @Value("${dst.cleanup.bucket.document}")
    private Boolean doBucketDocument;

    @Value("${dst.cleanup.table.photo}")
    private Boolean doTablePhoto;

    @Value("${dst.cleanup.table.signature}")
    private Boolean doTableSignature;

    @Value("${dst.cleanup.table.printout}")
    private Boolean doTablePrintout;

    @Value("${dst.cleanup.table.fingerprint}")
    private Boolean doTableFingerprint;

    private final SettingService settingService;
    private final SettingRepository settingRepository;
    private final CleanupService cleanupService;

    /**
     * The method is scheduled every 1000 ms, so the interval setting counts ticks of roughly one
     * second each.
     */
    @Scheduled(fixedRate = 1000)
    public void cleanupTask() {
        Setting intervalSetting = settingService.getCleanupSetting(SettingKey.CLEANUP_TaskInterval, "5");
        // The value is parsed outside the try block, so a stored value that is not numeric throws
        // NumberFormatException out of the tick.
        Integer interval = Integer.parseInt(intervalSetting.getValue());

        Setting timerSetting = settingService.getCleanupSetting(SettingKey.CLEANUP_TaskTimer, "0");
        Integer timer = Integer.parseInt(timerSetting.getValue());

        // With interval 5, the saved timer goes 0→1→2→3→4 on four ticks. On the fifth tick 4 < 4
        // is false, so cleanup runs and the timer resets. An interval of 1 or less runs cleanup on
        // every tick.
        if (timer < interval - 1) {
            timer++;
            timerSetting.setValue(String.valueOf(timer));
            settingRepository.save(timerSetting);
            return;
        }

        // reset the timer
        timerSetting.setValue("0");
        // The reset is saved before any cleanup step runs. A pass that throws therefore still
        // waits a full interval before the next attempt.
        settingRepository.save(timerSetting);

        var t0 = System.currentTimeMillis();

        log.info("Running CLEANUP task");

        // Bucket steps run before application and table steps. An exception in any step skips
        // every step after it.
        try {
            if (doBucketFingerprint) {
                cleanupService.fingerprintBucket();
            }

            if (doBucketPhoto) {
                cleanupService.photoBucket();
            }

            if (doBucketSignature) {
                cleanupService.signatureBucket();
            }

            if (doBucketDocument) {
                cleanupService.documentBucket();
            }

            if (doApplications) {
                cleanupService.applicationsDeletion();
                cleanupService.applicationsDraft();
                cleanupService.applicationsConvertedOrRetrieved();
                cleanupService.identityTable();
            }

            if (doTablePhoto) {
                cleanupService.photoTable();
            }

            if (doTableSignature) {
                cleanupService.signatureTable();
            }

            if (doTablePrintout) {
                cleanupService.printoutTable();
            }

            if (doTableFingerprint) {
                cleanupService.fingerprintTable();
            }

            // This step has no flag and runs on every pass that gets this far.
            cleanupService.myPhotoTable();

            var t = System.currentTimeMillis();

            // Elapsed wall-clock time of the pass, in milliseconds.
            log.info("Finished CLEANUP task in {}", (t - t0));
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    public CleanupTask(SettingService settingService, SettingRepository settingRepository, CleanupService cleanupService) {
        this.settingService = settingService;
        this.settingRepository = settingRepository;
        this.cleanupService = cleanupService;
    }
}
