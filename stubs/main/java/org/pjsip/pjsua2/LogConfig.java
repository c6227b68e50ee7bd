// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class LogConfig {
    private int level;
    private int consoleLevel;
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public int getConsoleLevel() { return consoleLevel; }
    public void setConsoleLevel(int v) { consoleLevel = v; }
}
