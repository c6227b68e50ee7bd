// Stand-in for the project's native-lib behind SipUtils' native methods (pjsip driven from C, not
// rebuilt here): a Robolectric shadow that records each call in ShadowNativeFunctions.calls, and
// answers startPjsip and makeCall with what the caller playing the native side has set.
package com.lordanex.wokkalokkanew.nativelib;

import com.lordanex.wokkalokkanew.sip.SipUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SipUtils.class)
public class ShadowSipUtils {
    public static boolean pjsipStarts;
    public static boolean callSucceeds;

    @Implementation
    protected boolean startPjsip(String accId, String accDomain, String pas, int port, String crt, String ca, String key, String keyPas) {
        ShadowNativeFunctions.record("startPjsip", accId, accDomain, pas, port, crt, ca, key, keyPas);
        return pjsipStarts;
    }

    @Implementation
    protected boolean makeCall(String callNumber) {
        ShadowNativeFunctions.record("makeCall", callNumber);
        return callSucceeds;
    }

    @Implementation
    protected void endCall() {
        ShadowNativeFunctions.record("endCall");
    }

    @Implementation
    protected void stopPjsip() {
        ShadowNativeFunctions.record("stopPjsip");
    }
}
