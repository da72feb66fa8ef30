package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TSGeofenceTest {

    private static TSGeofence.Builder valid() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(200f).setLatitude(45.5).setLongitude(-73.6);
    }

    private static void assertRefused(TSGeofence.Builder builder) {
        try {
            builder.build();
            fail("build() accepted a bad geofence");
        } catch (TSGeofence.Exception expected) {
        }
    }

    @Test
    public void buildRefusesBadValues() throws Exception {
        assertRefused(valid().setIdentifier(null));
        assertRefused(valid().setRadius(0f));
        assertRefused(valid().setExtras("[1, 2]"));
        assertRefused(valid().setExtras("not json"));

        assertNull(valid().build().getExtras());
        assertEquals(1, valid().setExtras("{\"a\":1}").build().getExtras().getInt("a"));
    }
}
