package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TSScheduleManagerTest {

    private static final long HOUR = 3600_000L;

    /** Stores the app's settings as the app does: scheduler on or off, and the schedule. */
    public static void storeSettings(Context context, boolean schedulerEnabled, String... schedule) throws Exception {
        JSONObject config = new JSONObject()
                .put("schedulerEnabled", schedulerEnabled)
                .put("schedule", new JSONArray(Arrays.asList(schedule)));
        context.getSharedPreferences(TSConfig.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(TSConfig.KEY, config.toString()).commit();
    }

    public static JobInfo pendingJob(Context context) {
        return context.getSystemService(JobScheduler.class).getPendingJob(TSScheduleManager.JOB_ID);
    }

    /** The state that a job asks ScheduleJobService for, under the key that both read. */
    public static boolean wantedState(JobInfo job) {
        return job.getExtras().getBoolean(ScheduleCipher.decryptString(ScheduleEncodedStrings.compare("")));
    }

    /** 2026-12-16 is a Wednesday. */
    private static Calendar at(int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, dayOfMonth, hour, 0);
        return calendar;
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private JobInfo evaluate(Calendar now, boolean enabled) {
        TSScheduleManager.getInstance(context).evaluate(now, enabled);
        return pendingJob(context);
    }

    @Test
    public void stateThatDiffersFromTheScheduleChangesAtOnce() throws Exception {
        storeSettings(context, true, "2-6 09:00-17:00");

        JobInfo start = evaluate(at(16, 10), false);
        assertEquals(0, start.getMinLatencyMillis());
        assertTrue(wantedState(start));

        JobInfo stop = evaluate(at(16, 18), true);
        assertEquals(0, stop.getMinLatencyMillis());
        assertFalse(wantedState(stop));
    }

    @Test
    public void matchingStateWaitsForTheNextBoundary() throws Exception {
        storeSettings(context, true, "2-6 09:00-17:00", "7 12:00-13:00");

        JobInfo end = evaluate(at(16, 10), true);
        assertEquals(7 * HOUR, end.getMinLatencyMillis());
        assertFalse(wantedState(end));

        JobInfo nextDay = evaluate(at(16, 18), false);
        assertEquals(15 * HOUR, nextDay.getMinLatencyMillis());
        assertTrue(wantedState(nextDay));

        JobInfo saturday = evaluate(at(18, 18), false);
        assertEquals(18 * HOUR, saturday.getMinLatencyMillis());
        assertTrue(wantedState(saturday));
    }

    @Test
    public void unreadableEntryIsSkippedAndEmptyScheduleCancels() throws Exception {
        storeSettings(context, true, "weekdays 9 to 5", "2-6 09:00-17:00");
        JobInfo start = evaluate(at(16, 10), false);
        assertEquals(0, start.getMinLatencyMillis());
        assertTrue(wantedState(start));

        storeSettings(context, true);
        assertNull(evaluate(at(16, 10), false));
    }
}
