// Stand-in for the AppsFlyer attribution SDK (an attribution service, not rebuilt): keeps the events
// and attribution data it is given.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    /** The conversion listener, when the app has set one. */
    static AppsFlyerConversionListener ˏॱ;
    /** The latest attribution data handed on. */
    static Map<String, String> attribution;

    /** Every event tracked, in order: the name, then its values. */
    public final List<Object[]> events = new ArrayList<>();
    private String devKey;

    public static AppsFlyerLib getInstance() { return instance; }

    public void startTracking(Application application, String key) { devKey = key; }

    public void sendPushNotificationData(Activity activity) { }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        events.add(new Object[]{eventName, new HashMap<>(values)});
    }

    static void access$44600(Map<String, String> data) { attribution = data; }

    static void access$34400(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
