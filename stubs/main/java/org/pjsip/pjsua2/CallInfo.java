// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class CallInfo {
    private int id;
    private int state;
    private String stateText;
    private int role;
    private String remoteUri;
    private String lastReason;
    private CallMediaInfoVector media;
    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public int getState() { return state; }
    public void setState(int v) { state = v; }
    public String getStateText() { return stateText; }
    public void setStateText(String v) { stateText = v; }
    public int getRole() { return role; }
    public void setRole(int v) { role = v; }
    public String getRemoteUri() { return remoteUri; }
    public void setRemoteUri(String v) { remoteUri = v; }
    public String getLastReason() { return lastReason; }
    public void setLastReason(String v) { lastReason = v; }
    public CallMediaInfoVector getMedia() { return media; }
    public void setMedia(CallMediaInfoVector v) { media = v; }
}
