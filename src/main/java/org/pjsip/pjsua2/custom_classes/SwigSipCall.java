/*
 * Holds a MyCall reference together with its own contact details, port and TLS settings, kept
 * apart from the MyCall's fields. The call comes from the single-argument constructor, createCall
 * or setSipCall. doCall and deleteCall pass through to it.
 */
package org.pjsip.pjsua2.custom_classes;

import android.util.Log;

import org.pjsip.pjsua2.CallOpParam;

public class SwigSipCall
{
    private final static String TAG = "SwigSipCall";

    /**
     * Null after the no-argument or details constructor until createCall or setSipCall sets it;
     * doCall and getSipCall depend on it being set.
     */
    private MyCall call;

    /**
     * Separate from the flag inside MyCall: doCall here clears only this one.
     */
    private boolean isStartCall = true;
    private boolean withVideo;

    private String sipAddress;
    private String callLogin;
    private String callPhone;
    private String callName;

    private String callPort;
    private String tlsPassword;
    private String tlsPath;

    public SwigSipCall()
    {

    }

    public SwigSipCall(String sipAddress, String callLogin, String callPhone, String callName, String callPort, boolean withVideo)
    {
        this.sipAddress = sipAddress;
        this.callLogin = callLogin;
        this.callPhone = callPhone;
        this.callName = callName;
        this.callPort = callPort;
        this.withVideo = withVideo;
    }

    public SwigSipCall(MyCall call)
    {
        this.call = call;
    }

    /**
     * Builds a MyCall without contact details and replaces any existing reference.
     */
    public void createCall(MyAccount acc, int call_id)
    {
        call = new MyCall(acc, call_id);
    }

    public boolean getWithVideo()
    {
        return withVideo;
    }

    public boolean isStartCall() {
        return isStartCall;
    }

    public void setStartCall(boolean startCall) {
        isStartCall = startCall;
    }


    /**
     * Clears the start flag before delegating, so it stays false if makeCall throws.
     */
    public void doCall(String destUrl , CallOpParam prm) throws Exception
    {
        isStartCall = false;
        call.makeCall(destUrl, prm);
    }

    public MyCall getSipCall() { return call; }
    public void setSipCall(MyCall call) { this.call = call; }



    public String getSipAddress() {
        return sipAddress;
    }

    public void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    public String getCallLogin() {
        return callLogin;
    }

    public void setCallLogin(String callLogin) {
        this.callLogin = callLogin;
    }

    public String getCallPhone() {
        return callPhone;
    }

    public void setCallPhone(String callPhone) {
        this.callPhone = callPhone;
    }

    public String getCallName()
    {
        return callName;
    }

    public void setCallName(String callName)
    {
        this.callName = callName;
    }

    public String getCallPort() {
        return callPort;
    }

    /**
     * The port is stored trimmed, so " 5061 " becomes "5061".
     */
    public void setCallPort(String callPort) {
        this.callPort = callPort.trim();
    }


    public String getTlsPassword() {
        return tlsPassword;
    }

    public String getTlsPath() {
        return tlsPath;
    }

    public void setTlsPassword(String tlsPassword) {
        this.tlsPassword = tlsPassword;
    }

    public void setTlsPath(String tlsPath) {
        this.tlsPath = tlsPath;
    }


    /**
     * Parses as MyCall does, "sipAddress&login&phone&name" with at least four parts, but matches
     * against and updates this wrapper's own fields.
     */
    public void setContactDataPackedInString(String data)
    {
        Log.v("xzxz", "-----// MyCall -- setContactDataPackedInString    data= "+data);

        if(data.length() <= 0)
            return;

        // packed as "sipAddress&login&phone&name"
        String[] ss = data.split("&");

        if(ss.length > 3)
        {
            if(ss[0].contains(sipAddress))
            {
                callLogin = ss[1];
                callPhone = ss[2];
                callName = ss[3];
            }
        }



    }

    @Override
    public String toString() {
        // Uses the "MyCall{" prefix and underscored labels, so its output looks the same as
        // MyCall.toString.
        final StringBuilder sb = new StringBuilder("MyCall{");
        sb.append("_sipAddress='").append(sipAddress).append('\'');
        sb.append(", _callLogin='").append(callLogin).append('\'');
        sb.append(", _callPhone='").append(callPhone).append('\'');
        sb.append(", _callName='").append(callName).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Releases the wrapped native call through its delete method; with no call set, nothing
     * happens.
     */
    public void deleteCall()
    {
        if(call != null)
            call.delete();
    }
}
