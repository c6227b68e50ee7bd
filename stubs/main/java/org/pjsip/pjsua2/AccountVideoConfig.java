// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private boolean autoTransmitOutgoing;
    private boolean autoShowIncoming;
    private int defaultCaptureDevice;
    public boolean getAutoTransmitOutgoing() { return autoTransmitOutgoing; }
    public void setAutoTransmitOutgoing(boolean v) { autoTransmitOutgoing = v; }
    public boolean getAutoShowIncoming() { return autoShowIncoming; }
    public void setAutoShowIncoming(boolean v) { autoShowIncoming = v; }
    public int getDefaultCaptureDevice() { return defaultCaptureDevice; }
    public void setDefaultCaptureDevice(int v) { defaultCaptureDevice = v; }
}
