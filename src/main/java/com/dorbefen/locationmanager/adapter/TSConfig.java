package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's settings: one JSON object under the key "config" of the app's
 * SharedPreferences file "TSConfig", read afresh on each call so that a service
 * started in a new process sees what the app stored.
 */
public class TSConfig {

    public static final String PREFERENCES = "TSConfig";
    public static final String KEY = "config";

    private static TSConfig instance;

    private final Context context;

    private TSConfig(Context context) {
        this.context = context;
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TSConfig(application);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A copy of the stored state. */
    public JSONObject toJson() {
        try {
            return new JSONObject(preferences().getString(KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return new JSONObject();
        }
    }

    public Boolean getSchedulerEnabled() {
        return toJson().optBoolean("schedulerEnabled", false);
    }

    public Boolean getEnabled() {
        return toJson().optBoolean("enabled", false);
    }

    public void setEnabled(Boolean enabled) {
        JSONObject state = toJson();
        try {
            state.put("enabled", enabled);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return;
        }
        preferences().edit().putString(KEY, state.toString()).apply();
    }

    public List<String> getSchedule() {
        List<String> schedule = new ArrayList<>();
        JSONArray entries = toJson().optJSONArray("schedule");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            schedule.add(entries.optString(i));
        }
        return schedule;
    }
}
