// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class pjmedia_type {
    public static final int PJMEDIA_TYPE_NONE = 0;
    public static final int PJMEDIA_TYPE_AUDIO = 1;
    public static final int PJMEDIA_TYPE_VIDEO = 2;
}
