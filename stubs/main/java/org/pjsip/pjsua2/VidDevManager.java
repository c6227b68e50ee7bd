// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class VidDevManager {
    private final java.util.Map<Integer, Integer> orient = new java.util.HashMap<>();
    public void setCaptureOrient(int devId, int orientation, boolean keep) throws Exception { orient.put(devId, orientation); }
}
