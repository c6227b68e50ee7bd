// Stand-in for Google Analytics (an analytics service, not rebuilt): keeps the hits it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    final int configResId;
    private String screenName;
    private boolean advertisingIdCollection;
    /** Every hit sent, in order, with the screen name current at the time. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(int configResId) { this.configResId = configResId; }

    public void enableAdvertisingIdCollection(boolean enabled) { advertisingIdCollection = enabled; }

    public void setScreenName(String name) { screenName = name; }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) hit.put("&cd", screenName);
        hits.add(hit);
    }
}
