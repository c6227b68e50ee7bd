package com.lordanex.wokkalokkanew;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix with the battery level and invisibility flag it is sent with.
 */
public class WLLocation {
    final double lat;
    final double lon;
    final float accuracy;
    final float speed;
    final long time;
    private byte batteryLevel;
    private boolean invis;

    public WLLocation(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        time = location.getTime();
    }

    public void setBatteryLevel(byte batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setInvis(boolean invis) {
        this.invis = invis;
    }

    public JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("lat", lat);
        json.put("lon", lon);
        json.put("acc", accuracy);
        json.put("speed", speed);
        json.put("time", time);
        json.put("battery", batteryLevel);
        json.put("invis", invis);
        return json;
    }

    /**
     * A stored fix as the server takes it: the row id that DBHelper.getJLocations adds is left out.
     */
    public static JSONObject getLocationToSend(JSONObject stored) throws JSONException {
        JSONObject point = new JSONObject(stored.toString());
        point.remove("id");
        return point;
    }
}
