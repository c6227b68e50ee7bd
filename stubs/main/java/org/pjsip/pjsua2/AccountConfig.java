// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri;
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();
    public String getIdUri() { return idUri; }
    public void setIdUri(String v) { idUri = v; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
    public AccountVideoConfig getVideoConfig() { return videoConfig; }
}
