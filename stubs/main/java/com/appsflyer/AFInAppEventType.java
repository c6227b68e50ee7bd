// Stand-in for the AppsFlyer attribution SDK (an attribution service, not rebuilt): keeps the events
// and attribution data it is given.
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
