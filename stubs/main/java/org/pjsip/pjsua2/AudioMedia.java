// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class AudioMedia {
    private float rxLevel = 1f, txLevel = 1f;
    private final java.util.List<AudioMedia> sinks = new java.util.ArrayList<>();
    public void adjustRxLevel(float level) throws Exception { rxLevel = level; }
    public void adjustTxLevel(float level) throws Exception { txLevel = level; }
    public void startTransmit(AudioMedia sink) throws Exception { sinks.add(sink); }
}
