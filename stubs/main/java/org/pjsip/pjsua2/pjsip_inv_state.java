// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class pjsip_inv_state {
    public static final int PJSIP_INV_STATE_NULL = 0;
    public static final int PJSIP_INV_STATE_CALLING = 1;
    public static final int PJSIP_INV_STATE_INCOMING = 2;
    public static final int PJSIP_INV_STATE_EARLY = 3;
    public static final int PJSIP_INV_STATE_CONNECTING = 4;
    public static final int PJSIP_INV_STATE_CONFIRMED = 5;
    public static final int PJSIP_INV_STATE_DISCONNECTED = 6;
}
