// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class Endpoint {
    /** pjsua2 allows one Endpoint at a time, until it is deleted. */
    private static Endpoint instance;
    private boolean created, started, destroyed, deleted;
    private EpConfig config;
    /** The types of the transports created, in order. */
    public final java.util.List<Integer> transports = new java.util.ArrayList<>();
    private final java.util.Map<String, VidCodecParam> codecs = new java.util.HashMap<>();
    private final java.util.Set<String> threads = new java.util.HashSet<>();
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();

    public Endpoint() throws Exception {
        synchronized (Endpoint.class) {
            if (instance != null) throw new Exception("an Endpoint exists already");
            instance = this;
        }
    }
    public void libCreate() throws Exception { created = true; }
    public Version libVersion() { Version v = new Version(); v.setFull("stand-in"); return v; }
    public void libInit(EpConfig cfg) throws Exception {
        if (!created) throw new Exception("libCreate first");
        config = cfg;
    }
    public int transportCreate(int type, TransportConfig cfg) throws Exception {
        transports.add(type);
        return transports.size() - 1;
    }
    public VidCodecParam getVideoCodecParam(String codecId) throws Exception {
        VidCodecParam p = codecs.get(codecId);
        return p != null ? p : new VidCodecParam();
    }
    public void setVideoCodecParam(String codecId, VidCodecParam param) throws Exception { codecs.put(codecId, param); }
    public void libStart() throws Exception {
        if (config == null) throw new Exception("libInit first");
        started = true;
    }
    public void libDestroy() throws Exception { destroyed = true; started = false; }
    public void delete() {
        deleted = true;
        synchronized (Endpoint.class) {
            if (instance == this) instance = null;
        }
    }
    public void handleIpChange(IpChangeParam param) throws Exception { }
    public AudDevManager audDevManager() { return audDevManager; }
    public VidDevManager vidDevManager() { return vidDevManager; }
    public void utilLogWrite(int level, String sender, String msg) throws Exception { }
    public boolean libIsThreadRegistered() throws Exception { return threads.contains(Thread.currentThread().getName()); }
    public void libRegisterThread(String name) throws Exception { threads.add(name); }
}
