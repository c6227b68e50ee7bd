// Stand-in for the AppsFlyer attribution SDK (an attribution service, not rebuilt): keeps the events
// and attribution data it is given.
package com.appsflyer;

class q {
    /** The attribution callback that AppsFlyerLib$3 implements. */
    interface e {
        void ॱ(java.util.Map<String, String> data);
        void ˋ(String error);
    }
}
