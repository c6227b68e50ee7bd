// Stand-in for pjsip's pjsua2 Java API (SIP stack and media engine, not rebuilt here): only the
// members this app calls; it keeps what it is given and never calls back by itself.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    public final String scheme, realm, username, data;
    public final int dataType;
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme; this.realm = realm; this.username = username; this.dataType = dataType; this.data = data;
    }
}
