/*
 * Runs the NIST service's task on a cycle kept in two stored settings instead of a fixed schedule.
 * A one-second scheduled tick reads the interval and a tick counter, advances and saves the
 * counter, and triggers the task once the counter reaches the interval.
 */
package io.selrotia.dst.central.service;

import io.selrotia.dst.commons.config.SettingKey;
import io.selrotia.dst.commons.domain.entity.Setting;
import io.selrotia.dst.commons.domain.repository.SettingRepository;
import io.selrotia.dst.commons.service.NistService;
import io.selrotia.dst.commons.service.SettingService;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class NistTask {
    private final static Logger log = LogManager.getLogger(NistTask.class);
    private final SettingRepository settingRepository;
    private final NistService nistService;
    private final SettingService settingService;

    /**
     * Trace with interval 5: the timer goes 0→1→2→3→4 over four ticks; on the fifth, 4 is not
     * below 4, so the timer resets and the task runs, about once every five seconds.
     */
    @Scheduled(fixedRate = 1000)
    public void nistTask() {
        final Setting intervalSetting = settingService.getNistSetting(SettingKey.NIST_TaskInterval, "5");
        Integer interval = Integer.parseInt(intervalSetting.getValue());
        final Setting timerSetting = settingService.getNistSetting(SettingKey.NIST_TaskTimer, "0");
        Integer timer = Integer.parseInt(timerSetting.getValue());
        // An interval of 1 or less never passes this test, so the task runs on every tick.
        if(timer < interval - 1) {
            timer++;
            timerSetting.setValue(String.valueOf(timer));
            settingRepository.save(timerSetting);
            return;
        }
        // The reset is saved before the task runs, so the next cycle starts over even if the task
        // throws.
        timerSetting.setValue("0");
        settingRepository.save(timerSetting);
        final long t0 = System.currentTimeMillis();
        log.info("Running NIST task");
        nistService.nistTask();
        final long t = System.currentTimeMillis();
        log.info("Finished NIST task in {} milliseconds", t - t0);
    }
}
