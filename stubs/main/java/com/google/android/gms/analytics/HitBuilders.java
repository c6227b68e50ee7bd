// Stand-in for Google Analytics (an analytics service, not rebuilt): keeps the hits it is sent.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Campaign parameters stay under their raw utm_ names in this stub, unlike Google Analytics, which
 * maps them to hit keys such as &cs.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> map = new HashMap<>();
        public ScreenViewBuilder() { map.put("&t", "screenview"); }
        /** Takes the utm_ campaign parameters of the referrer URL. */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url.contains("?") ? url : "?" + url);
            for (String name : uri.getQueryParameterNames()) {
                if (name.startsWith("utm_")) map.put(name, uri.getQueryParameter(name));
            }
            return this;
        }
        public Map<String, String> build() { return new HashMap<>(map); }
    }

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();
        public EventBuilder() { map.put("&t", "event"); }
        public EventBuilder setCategory(String category) { map.put("&ec", category); return this; }
        public EventBuilder setAction(String action) { map.put("&ea", action); return this; }
        public EventBuilder setLabel(String label) { map.put("&el", label); return this; }
        public Map<String, String> build() { return new HashMap<>(map); }
    }
}
