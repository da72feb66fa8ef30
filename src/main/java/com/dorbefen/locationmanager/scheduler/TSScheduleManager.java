package com.dorbefen.locationmanager.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Schedules ScheduleJobService at the next change of state that TSConfig's schedule asks for.
 * An entry is "D-D HH:mm-HH:mm" or "D HH:mm-HH:mm", D a Calendar.DAY_OF_WEEK (1 Sunday, 7 Saturday).
 */
public class TSScheduleManager {

    public static final int JOB_ID = 1001;

    private static final Pattern ENTRY = Pattern.compile(
            "([1-7])(?:-([1-7]))? ([01]?\\d|2[0-3]):([0-5]\\d)-([01]?\\d|2[0-3]):([0-5]\\d)");

    private static TSScheduleManager instance;

    private final Context context;

    private TSScheduleManager(Context context) {
        this.context = context;
    }

    public static synchronized TSScheduleManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TSScheduleManager(application);
        }
        return instance;
    }

    /**
     * Schedules the job at once where the state that the schedule wants differs from enabled,
     * else at the next end (enabled) or start (not enabled) after now.
     */
    public void evaluate(Calendar now, boolean enabled) {
        // Each entry as {first day, last day, start minute, end minute}
        List<int[]> entries = new ArrayList<>();
        for (String entry : TSConfig.getInstance(context).getSchedule()) {
            Matcher m = ENTRY.matcher(entry.trim());
            if (!m.matches()) {
                TSLog.logger.warn(TSLog.warn("Schedule entry can't be read, skipped: " + entry));
                continue;
            }
            int first = Integer.parseInt(m.group(1));
            int last = (m.group(2) != null) ? Integer.parseInt(m.group(2)) : first;
            entries.add(new int[] {first, last, minutes(m.group(3), m.group(4)), minutes(m.group(5), m.group(6))});
        }

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (entries.isEmpty()) {
            scheduler.cancel(JOB_ID);
            TSLog.logger.warn(TSLog.warn("Schedule is empty: no job scheduled"));
            return;
        }

        long time = now.getTimeInMillis();
        boolean inside = false;
        long nextStart = Long.MAX_VALUE;
        long nextEnd = Long.MAX_VALUE;
        for (int offset = 0; offset <= 7; offset++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_MONTH, offset);
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            for (int[] entry : entries) {
                boolean onDay = (entry[0] <= entry[1])
                        ? (weekday >= entry[0] && weekday <= entry[1])
                        : (weekday >= entry[0] || weekday <= entry[1]);
                if (!onDay) {
                    continue;
                }
                long start = at(day, entry[2]);
                long end = at(day, entry[3]);
                inside |= (start <= time && time < end);
                if (start > time) nextStart = Math.min(nextStart, start);
                if (end > time) nextEnd = Math.min(nextEnd, end);
            }
        }

        boolean state;
        long delay;
        if (inside != enabled) {
            state = inside;
            delay = 0;
        } else if (enabled) {
            state = false;
            delay = nextEnd - time;
        } else {
            state = true;
            delay = nextStart - time;
        }

        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ScheduleCipher.decryptString(ScheduleEncodedStrings.compare("")), state);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduleJobService.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay)
                .setExtras(extras)
                .build();
        scheduler.schedule(job);
        TSLog.logger.info(TSLog.ok("Scheduled " + (state ? "start" : "stop") + " in " + delay + " ms"));
    }

    private static int minutes(String hours, String minutes) {
        return Integer.parseInt(hours) * 60 + Integer.parseInt(minutes);
    }

    private static long at(Calendar day, int minutes) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
