// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();
    public AudioMedia getCaptureDevMedia() throws Exception { return capture; }
    public AudioMedia getPlaybackDevMedia() throws Exception { return playback; }
}
