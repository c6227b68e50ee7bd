// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;
    public boolean getIceEnabled() { return iceEnabled; }
    public void setIceEnabled(boolean v) { iceEnabled = v; }
}
