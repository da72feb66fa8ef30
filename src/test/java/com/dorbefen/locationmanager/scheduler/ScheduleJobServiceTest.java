package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobServiceTest {

    public static class Subscriber {
        public final List<ScheduleEvent> events = new ArrayList<>();

        @Subscribe
        public void onSchedule(ScheduleEvent event) {
            events.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();

    @Before
    public void register() {
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    /** Plays the JobScheduler: runs the pending job with its extras. */
    private ScheduleJobService runPendingJob() {
        JobInfo job = TSScheduleManagerTest.pendingJob(app);
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(job.getExtras());
        ScheduleJobService service = Robolectric.buildService(ScheduleJobService.class).create().get();
        service.onStartJob(parameters);
        return service;
    }

    /** Schedules a start that is due now: 2026-12-16 10:00, a Wednesday, lies in the schedule. */
    private void scheduleStart(boolean schedulerEnabled) throws Exception {
        TSScheduleManagerTest.storeSettings(app, schedulerEnabled, "1-7 00:00-23:59");
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.DECEMBER, 16, 10, 0);
        TSScheduleManager.getInstance(app).evaluate(now, false);
    }

    private int gpsRequests() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void dueStartEnablesTrackingAndSchedulesTheEnd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scheduleStart(true);

        ScheduleJobService service = runPendingJob();

        assertTrue(TSConfig.getInstance(app).getEnabled());
        assertEquals(1, gpsRequests());
        assertEquals(1, subscriber.events.size());
        assertTrue(subscriber.events.get(0).getEnabled());
        assertTrue(subscriber.events.get(0).getState().getBoolean("enabled"));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(TSScheduleManagerTest.wantedState(TSScheduleManagerTest.pendingJob(app)));
    }

    @Test
    public void startWithoutLocationPermissionRequestsNoUpdates() throws Exception {
        scheduleStart(true);

        ScheduleJobService service = runPendingJob();

        assertEquals(0, gpsRequests());
        assertTrue(subscriber.events.get(0).getEnabled());
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void schedulerOffPostsNothingAndStopsTheService() throws Exception {
        scheduleStart(false);

        ScheduleJobService service = runPendingJob();

        assertTrue(subscriber.events.isEmpty());
        assertFalse(TSConfig.getInstance(app).getEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
