// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class LogEntry {
    private int level;
    private String msg;
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public String getMsg() { return msg; }
    public void setMsg(String v) { msg = v; }
}
