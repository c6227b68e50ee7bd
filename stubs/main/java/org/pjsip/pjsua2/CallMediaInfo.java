// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private int type;
    private int status;
    private int videoIncomingWindowId;
    private int videoCapDev;
    public int getType() { return type; }
    public void setType(int v) { type = v; }
    public int getStatus() { return status; }
    public void setStatus(int v) { status = v; }
    public int getVideoIncomingWindowId() { return videoIncomingWindowId; }
    public void setVideoIncomingWindowId(int v) { videoIncomingWindowId = v; }
    public int getVideoCapDev() { return videoCapDev; }
    public void setVideoCapDev(int v) { videoCapDev = v; }
}
