// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class pjsua_call_media_status {
    public static final int PJSUA_CALL_MEDIA_NONE = 0;
    public static final int PJSUA_CALL_MEDIA_ACTIVE = 1;
    public static final int PJSUA_CALL_MEDIA_LOCAL_HOLD = 2;
    public static final int PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;
}
