/*
 * Holds one stored location record: database id, uuid, timestamp and the payload parsed into JSON,
 * with a LocationDAO reference that destroy and unlock hand the record back to.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    private LocationDAO dao = null;

    private String uuid;
    public Integer id = null;

    public Object json = null;

    private String timestamp;

    public boolean destroyed = false;

    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String locationData) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;

        // The first character picks the parser, and any other start is raised as a JSONException.
        // On any JSONException json stays null and the error is only logged. locationData must be
        // non-null and non-empty, because what charAt(0) throws then is not a JSONException and
        // escapes the constructor.
        try {
            switch (locationData.charAt(0)) {
                case '{':
                    json = new JSONObject(locationData);
                    break;
                case '[':
                    json = new JSONArray(locationData);
                    break;
                default:
                    throw new JSONException(StringDecryptor.unlock(StringDecoder.unlock("")));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.unlock(StringDecoder.unlock("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean destroy() {
        // The flag is set before the DAO call, so it stays true even when the DAO returns false.
        destroyed = true;
        return dao.destroy(this);
    }

    public Boolean unlock() {
        return dao.unlock(this);
    }

    public Integer getId() {
        return id;
    }

    public Object getJson() {
        return json;
    }

    public String getTimestamp() { return timestamp; }

    public String getUUID() { return uuid; }

}
