// Stand-in for Google Analytics (an analytics service, not rebuilt): keeps the hits it is sent.
package com.google.android.gms.analytics;

import android.app.Application;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Application application) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) { return new Tracker(configResId); }
}
