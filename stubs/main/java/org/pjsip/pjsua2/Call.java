// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class Call {
    /** Calls the network has brought in, by id, until the app makes their Call object. */
    private static final java.util.Map<Integer, CallInfo> arrived = new java.util.HashMap<>();
    private final Account account;
    private final CallInfo info;
    private CallOpParam lastParam;
    private boolean deleted;

    /** Called by whoever plays the network, before Account.onIncomingCall. */
    public static synchronized void incoming(int callId, String remoteUri) {
        CallInfo info = new CallInfo();
        info.setRole(1);
        info.setRemoteUri(remoteUri);
        info.setState(pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
        arrived.put(callId, info);
    }

    public Call(Account acc, int callId) {
        account = acc;
        synchronized (Call.class) {
            CallInfo known = arrived.remove(callId);
            info = known != null ? known : new CallInfo();
        }
        info.setId(callId);
        info.setMedia(new CallMediaInfoVector());
    }
    public int getId() { return info.getId(); }
    /** The live info: whoever plays the network sets state and media here, then calls back. */
    public CallInfo getInfo() throws Exception {
        if (deleted) throw new Exception("call deleted");
        return info;
    }
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        info.setRole(0);
        info.setRemoteUri(dstUri);
        info.setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        lastParam = prm;
    }
    public void answer(CallOpParam prm) throws Exception { lastParam = prm; }
    public void hangup(CallOpParam prm) throws Exception {
        lastParam = prm;
        info.setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }
    public CallOpParam getLastParam() { return lastParam; }
    public boolean isActive() { return !deleted && info.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED; }
    public AudioMedia getAudioMedia(int medIdx) throws Exception { return new AudioMedia(); }
    public String dump(boolean withMedia, String indent) throws Exception { return indent + "call " + info.getId() + " " + info.getStateText(); }
    public void delete() { deleted = true; }
    public boolean isDeleted() { return deleted; }
    /** Called by whoever plays the network. */
    public void onCallState(OnCallStateParam prm) { }
    /** Called by whoever plays the network. */
    public void onCallMediaState(OnCallMediaStateParam prm) { }
}
