package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted on the EventBus when a scheduled job turns tracking on or off.
 */
public class ScheduleEvent {

    private final Boolean enabled;
    private final JSONObject state;

    public ScheduleEvent(Boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }

    public Boolean getEnabled() { return enabled; }

    public JSONObject getState() { return state; }
}
