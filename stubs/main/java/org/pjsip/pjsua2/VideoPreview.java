// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class VideoPreview {
    private final int deviceId;
    private boolean started;
    public VideoPreview(int deviceId) { this.deviceId = deviceId; }
    public void start(VideoPreviewOpParam param) throws Exception { started = true; }
    public void stop() throws Exception { started = false; }
}
