// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private int code;
    private String reason;
    private long expiration;
    public int getCode() { return code; }
    public void setCode(int v) { code = v; }
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
    public long getExpiration() { return expiration; }
    public void setExpiration(long v) { expiration = v; }
}
