// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class TransportConfig {
    private int port;
    private TlsConfig tlsConfig;
    public int getPort() { return port; }
    public void setPort(int v) { port = v; }
    public TlsConfig getTlsConfig() { return tlsConfig; }
    public void setTlsConfig(TlsConfig v) { tlsConfig = v; }
}
