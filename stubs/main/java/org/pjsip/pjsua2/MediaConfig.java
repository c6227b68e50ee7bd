// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class MediaConfig {
    private boolean noVad;
    private boolean hasIoqueue;
    private int quality;
    private int clockRate;
    private int sndClockRate;
    private int ecTailLen;
    private int threadCnt;
    public boolean getNoVad() { return noVad; }
    public void setNoVad(boolean v) { noVad = v; }
    public boolean getHasIoqueue() { return hasIoqueue; }
    public void setHasIoqueue(boolean v) { hasIoqueue = v; }
    public int getQuality() { return quality; }
    public void setQuality(int v) { quality = v; }
    public int getClockRate() { return clockRate; }
    public void setClockRate(int v) { clockRate = v; }
    public int getSndClockRate() { return sndClockRate; }
    public void setSndClockRate(int v) { sndClockRate = v; }
    public int getEcTailLen() { return ecTailLen; }
    public void setEcTailLen(int v) { ecTailLen = v; }
    public int getThreadCnt() { return threadCnt; }
    public void setThreadCnt(int v) { threadCnt = v; }
}
