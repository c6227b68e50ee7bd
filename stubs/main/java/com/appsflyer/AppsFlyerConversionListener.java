// Stand-in for the AppsFlyer attribution SDK (an attribution service, not rebuilt): keeps the events
// and attribution data it is given.
package com.appsflyer;

public interface AppsFlyerConversionListener {
    void onAttributionFailure(String error);
}
