package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocationModelTest {

    /** A store that records what it was asked and answers as set. */
    static class RecordingDAO implements LocationDAO {
        final List<String> calls = new ArrayList<>();
        Boolean answer;

        public Boolean destroy(LocationModel location) {
            calls.add("destroy " + location.getId());
            return answer;
        }

        public Boolean unlock(LocationModel location) {
            calls.add("unlock " + location.getId());
            return answer;
        }
    }

    @Test
    public void parsesObjectAndArray() throws Exception {
        LocationModel object = new LocationModel(new RecordingDAO(), 1, "u1", "t1", "{\"latitude\":45.5}");
        assertEquals(45.5, ((JSONObject) object.getJson()).getDouble("latitude"), 0);

        LocationModel array = new LocationModel(new RecordingDAO(), 2, "u2", "t2", "[{\"a\":1},{\"a\":2}]");
        assertEquals(2, ((JSONArray) array.getJson()).length());
    }

    @Test
    public void otherTextLogsAnErrorAndLeavesJsonNull() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        LocationModel model;
        try {
            model = new LocationModel(new RecordingDAO(), 3, "u3", "t3", "not json");
        } finally {
            System.setErr(err);
        }
        assertNull(model.getJson());
        assertTrue(captured.toString().contains("[ERROR]"));
    }

    @Test
    public void destroyAndUnlockGoThroughTheDao() {
        RecordingDAO dao = new RecordingDAO();
        LocationModel model = new LocationModel(dao, 7, "u7", "t7", "{}");

        dao.answer = true;
        assertTrue(model.destroy());
        assertTrue(model.destroyed);

        dao.answer = false;
        assertFalse(model.unlock());
        assertEquals(List.of("destroy 7", "unlock 7"), dao.calls);
    }
}
