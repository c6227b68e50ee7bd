// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class TlsConfig {
    private String certBuf;
    private String caBuf;
    private String privKeyBuf;
    private String password;
    private long msecTimeout;
    private int method;
    private boolean verifyServer;
    private boolean verifyClient;
    public String getCertBuf() { return certBuf; }
    public void setCertBuf(String v) { certBuf = v; }
    public String getCaBuf() { return caBuf; }
    public void setCaBuf(String v) { caBuf = v; }
    public String getPrivKeyBuf() { return privKeyBuf; }
    public void setPrivKeyBuf(String v) { privKeyBuf = v; }
    public String getPassword() { return password; }
    public void setPassword(String v) { password = v; }
    public long getMsecTimeout() { return msecTimeout; }
    public void setMsecTimeout(long v) { msecTimeout = v; }
    public int getMethod() { return method; }
    public void setMethod(int v) { method = v; }
    public boolean getVerifyServer() { return verifyServer; }
    public void setVerifyServer(boolean v) { verifyServer = v; }
    public boolean getVerifyClient() { return verifyClient; }
    public void setVerifyClient(boolean v) { verifyClient = v; }
}
