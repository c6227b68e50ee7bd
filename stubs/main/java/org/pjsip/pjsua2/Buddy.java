// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class Buddy {
    private Account account;
    private final BuddyInfo info = new BuddyInfo();
    private boolean deleted;

    public void create(Account acc, BuddyConfig cfg) throws Exception {
        account = acc;
        info.setUri(cfg.getUri());
    }
    /** The live info: whoever plays the network sets presence here, then calls onBuddyState. */
    public BuddyInfo getInfo() throws Exception { return info; }
    public void delete() { deleted = true; }
    /** Called by whoever plays the network. */
    public void onBuddyState() { }
}
