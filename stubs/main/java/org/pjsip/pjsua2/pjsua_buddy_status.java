// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class pjsua_buddy_status {
    public static final int PJSUA_BUDDY_STATUS_UNKNOWN = 0;
    public static final int PJSUA_BUDDY_STATUS_ONLINE = 1;
    public static final int PJSUA_BUDDY_STATUS_OFFLINE = 2;
}
