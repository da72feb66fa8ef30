package com.dorbefen.locationmanager;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.geofence.GeofenceServiceTest;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleJobService;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.scheduler.TSScheduleManagerTest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

/**
 * The example: plays the app, the JobScheduler and Google Play services around both services
 * and prints what they post. Run it with: mvn -q test -Dtest=LocationManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExample {

    public static class Printer {
        @Subscribe
        public void onSchedule(ScheduleEvent event) {
            System.out.println("ScheduleEvent: enabled=" + event.getEnabled() + " state=" + event.getState());
        }

        @Subscribe
        public void onGeofence(GeofencingEvent event) {
            StringBuilder ids = new StringBuilder();
            for (Geofence geofence : event.getTriggeringGeofences()) {
                ids.append(' ').append(geofence.getRequestId());
            }
            System.out.println("GeofencingEvent: transition=" + event.getGeofenceTransition() + " geofences:" + ids
                    + " at " + event.getTriggeringLocation().getLatitude() + "," + event.getTriggeringLocation().getLongitude());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(new Printer());

        // The app: its settings, the location permission, and its schedule starting.
        TSScheduleManagerTest.storeSettings(app, true, "1-7 00:00-23:59");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSScheduleManager.getInstance(app).evaluate(Calendar.getInstance(Locale.US), TSConfig.getInstance(app).getEnabled());

        // The JobScheduler: runs the pending job with its extras.
        JobInfo job = TSScheduleManagerTest.pendingJob(app);
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(job.getExtras());
        Robolectric.buildService(ScheduleJobService.class).create().get().onStartJob(parameters);
        JobInfo next = TSScheduleManagerTest.pendingJob(app);
        System.out.println("TSConfig: " + TSConfig.getInstance(app).toJson());
        System.out.println("Next job: enabled=" + TSScheduleManagerTest.wantedState(next) + " in " + next.getMinLatencyMillis() + " ms");

        // Google Play services: an ENTER of two geofences.
        Location location = new Location("fused");
        location.setLatitude(45.5017);
        location.setLongitude(-73.5673);
        Robolectric.buildIntentService(GeofenceService.class,
                GeofenceServiceTest.transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, location, "office", "station"))
                .create().handleIntent();
    }
}
