/*
 * Handles a scheduled job whose boolean extra says whether tracking should start or stop. If the
 * scheduler is off in the config, the job logs a warning and finishes. Otherwise it stores the
 * flag as the enabled setting and starts or stops tracking. It then posts a ScheduleEvent with the
 * config JSON on the default EventBus and asks TSScheduleManager to evaluate the schedule again
 * for the current time.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.support.annotation.RequiresApi;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Job run by the JobScheduler to start or stop tracking on schedule.
 */
@RequiresApi(api = 22)
public class ScheduleJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // The extra's key comes from ScheduleCipher, whose output depends on the caller frame it
        // hashes, so moving this call into another method can change the key. Bundle.getBoolean
        // yields false when the key is absent.
        Boolean enable = jobParameters.getExtras().getBoolean(ScheduleCipher.decryptString(ScheduleEncodedStrings.compare("")));
        TSLog.logger.debug("");

        TSConfig config = TSConfig.getInstance(getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), new Intent());

        if (!config.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleCipher.decryptString(ScheduleEncodedStrings.compare(""))));
            stopSelf();
            jobFinished(jobParameters, false);
        } else {
            TSLog.logger.info(TSLog.header(ScheduleCipher.decryptString(ScheduleEncodedStrings.compare("")) + enable));
            // The flag is saved before starting or stopping, so config.getEnabled() at the
            // evaluate call sees the new value.
            config.setEnabled(enable);

            if (enable) {
                bgGeo.startOnSchedule();
            } else {
                bgGeo.stopOnSchedule();
            }

            EventBus.getDefault().post(new ScheduleEvent(enable, config.toJson()));
            TSScheduleManager.getInstance(this).evaluate(Calendar.getInstance(Locale.US), config.getEnabled());
            jobFinished(jobParameters, false);
        }
        // Returns true on both paths, although jobFinished has already been called on each.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        TSLog.logger.debug("");
        return true;
    }
}
