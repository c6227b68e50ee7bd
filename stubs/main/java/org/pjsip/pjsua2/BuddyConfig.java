// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri;
    private boolean subscribe;
    public String getUri() { return uri; }
    public void setUri(String v) { uri = v; }
    public boolean getSubscribe() { return subscribe; }
    public void setSubscribe(boolean v) { subscribe = v; }
}
