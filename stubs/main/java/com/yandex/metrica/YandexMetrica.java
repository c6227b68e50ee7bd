// Stand-in for Yandex AppMetrica (an analytics service, not rebuilt): keeps the events it is given.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class YandexMetrica {
    /** Every event reported, in order: name, then its JSON attributes. */
    public static final List<String[]> events = new ArrayList<>();
    private static YandexMetricaConfig config;

    public static void activate(Context context, YandexMetricaConfig cfg) { config = cfg; }

    public static void enableActivityAutoTracking(Application application) { }

    public static void reportEvent(String eventName, String jsonValue) { events.add(new String[]{eventName, jsonValue}); }
}
