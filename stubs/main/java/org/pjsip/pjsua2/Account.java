// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class Account {
    private static final java.util.Map<Integer, Account> accounts = new java.util.HashMap<>();
    private static int nextId = 1;
    private int id = pjsua2.INVALID_ID;
    private AccountConfig config;
    private boolean registration;

    public synchronized void create(AccountConfig cfg) throws Exception {
        // The account's URI needs a host, as in sip:100@example.org.
        if (!cfg.getIdUri().matches("sips?:[^@;]+@[^@;:]+.*")) throw new Exception("invalid URI " + cfg.getIdUri());
        config = cfg;
        id = nextId++;
        registration = true;
        accounts.put(id, this);
    }
    public int getId() { return id; }
    public static Account lookup(int id) throws Exception { return accounts.get(id); }
    public void setRegistration(boolean renew) throws Exception { registration = renew; }
    public void shutdown() { registration = false; }
    public void delete() { accounts.remove(id); id = pjsua2.INVALID_ID; }
    /** Called by whoever plays the network. */
    public void onRegState(OnRegStateParam prm) { }
    /** Called by whoever plays the network. */
    public void onIncomingCall(OnIncomingCallParam prm) { }
}
