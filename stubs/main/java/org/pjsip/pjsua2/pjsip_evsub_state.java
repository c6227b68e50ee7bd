// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class pjsip_evsub_state {
    public static final int PJSIP_EVSUB_STATE_NULL = 0;
    public static final int PJSIP_EVSUB_STATE_ACTIVE = 4;
    public static final int PJSIP_EVSUB_STATE_TERMINATED = 5;
}
