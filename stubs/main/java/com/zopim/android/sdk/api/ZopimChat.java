// Stand-in for the Zopim support chat SDK (a chat service, not rebuilt): keeps the visitor it is
// given; its chat screen is an empty Activity.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    private static VisitorInfo visitorInfo;

    public static void setVisitorInfo(VisitorInfo info) { visitorInfo = info; }

    public static VisitorInfo getVisitorInfo() { return visitorInfo; }
}
