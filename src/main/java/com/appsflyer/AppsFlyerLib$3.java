/*
 * Keeps the caller's attribution map, the AppsFlyerLib instance and a weak context reference, and
 * acts on one of two callbacks. On success it merges the received entries into that map, writes it
 * as JSON and passes it to access$44600. On failure, and only when AppsFlyerLib.ˏॱ is set, it
 * writes the unchanged map and reports the message to that listener.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callback that merges received attribution data and stores it as deep link attribution.
 */
final class AppsFlyerLib$3 implements q.e {
    private Map attributionMap;
    private WeakReference contextRef;
    private AppsFlyerLib appsFlyerLib;

    AppsFlyerLib$3(final AppsFlyerLib lib, final Map map, final WeakReference reference) {
        this.appsFlyerLib = lib;
        this.attributionMap = map;
        this.contextRef = reference;
    }

    @Override
    public final void ॱ(final Map<String, String> map) {
        // Each received key overwrites any existing value in attributionMap, so the map handed to
        // the constructor is changed in place.
        for (final String s : map.keySet()) {
            this.attributionMap.put(s, map.get(s));
        }
        this.saveDeeplinkAttribution(this.attributionMap);
        AppsFlyerLib.access$44600(this.attributionMap);
    }

    @Override
    public final void ˋ(final String s) {
        if (AppsFlyerLib.ˏॱ != null) {
            this.saveDeeplinkAttribution(this.attributionMap);
            AppsFlyerLib.ˏॱ.onAttributionFailure(s);
        }
    }

    private void saveDeeplinkAttribution(final Map<String, String> map) {
        // The weak reference does not keep the context alive; once the context is collected,
        // nothing is written.
        if (this.contextRef.get() != null) {
            String json = new JSONObject(map).toString();
            AppsFlyerLib.access$34400((Context)this.contextRef.get(), "deeplinkAttribution", json);
        }
    }
}
