// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();
    private final UaConfig uaConfig = new UaConfig();
    private final MediaConfig medConfig = new MediaConfig();
    public LogConfig getLogConfig() { return logConfig; }
    public UaConfig getUaConfig() { return uaConfig; }
    public MediaConfig getMedConfig() { return medConfig; }
}
