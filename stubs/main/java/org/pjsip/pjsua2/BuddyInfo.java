// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class BuddyInfo {
    private String uri;
    private int subState;
    private PresenceStatus presStatus;
    public String getUri() { return uri; }
    public void setUri(String v) { uri = v; }
    public int getSubState() { return subState; }
    public void setSubState(int v) { subState = v; }
    public PresenceStatus getPresStatus() { return presStatus; }
    public void setPresStatus(PresenceStatus v) { presStatus = v; }
    public BuddyInfo() { presStatus = new PresenceStatus(); }
}
