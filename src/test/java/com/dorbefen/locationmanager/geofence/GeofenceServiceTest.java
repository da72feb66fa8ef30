package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {

    /** Builds the intent that Google Play services sends for a transition of the given geofences. */
    public static Intent transitionIntent(int transition, Location location, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transition)
                    .build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    public static class Subscriber {
        public final List<GeofencingEvent> events = new ArrayList<>();

        @Subscribe
        public void onGeofence(GeofencingEvent event) {
            events.add(event);
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @Before
    public void register() {
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    private static Location location() {
        Location location = new Location("fused");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        return location;
    }

    @Test
    public void enterOfTwoGeofencesIsPosted() {
        Intent intent = transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, location(), "home", "work");
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();

        assertEquals(1, subscriber.events.size());
        GeofencingEvent event = subscriber.events.get(0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());
        assertEquals("work", event.getTriggeringGeofences().get(1).getRequestId());
        assertEquals(45.5, event.getTriggeringLocation().getLatitude(), 0);
        assertEquals(-73.6, event.getTriggeringLocation().getLongitude(), 0);
    }

    @Test
    public void errorPostsNothing() {
        Intent intent = new Intent().putExtra("gms_error_code", 1000);
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();

        assertTrue(subscriber.events.isEmpty());
    }
}
