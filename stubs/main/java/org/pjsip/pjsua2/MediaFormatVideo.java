// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class MediaFormatVideo {
    private long width;
    private long height;
    public long getWidth() { return width; }
    public void setWidth(long v) { width = v; }
    public long getHeight() { return height; }
    public void setHeight(long v) { height = v; }
}
