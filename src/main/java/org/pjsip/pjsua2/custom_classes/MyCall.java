/*
 * Extends the pjsua2 Call to carry contact details (SIP address, login, phone, name, video flag)
 * next to the native call. In the state callback it logs a call dump on disconnect. In the media
 * callback it connects active audio streams to the capture and playback devices and creates the
 * video window and preview. Both callbacks then notify the static observer held by SwigSipService,
 * so SwigSipService._endpoint and _observer must be set before the call is used.
 */
package org.pjsip.pjsua2.custom_classes;

import android.util.Log;

import com.lordanex.wokkalokkanew.WLog;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.service.SwigSipService;

public class MyCall extends Call
{
    private static final String TAG = "MyCall";

    /**
     * Starts true and becomes false once doCall runs; setStartCall can change it directly.
     */
    private boolean isStartCall = true;
    private boolean _withVideo;

    private String _sipAddress;
    private String _callLogin;
    private String _callPhone;
    private String _callName;


    /**
     * Both stay null until onCallMediaState finds an active video stream with a valid incoming
     * window id.
     */
    public VideoWindow vidWin = null;
    public VideoPreview vidPrev;

    /**
     * Leaves all contact fields null and the video flag false; they can be filled later through
     * the setters or setContactDataPackedInString.
     */
    public MyCall(MyAccount acc, int call_id)
    {
        super(acc, call_id);
    }

    public MyCall(MyAccount acc, int call_id, String sipAddress, String callLogin, String callPhone, String callName, boolean withVideo)
    {
        super(acc, call_id);
        _sipAddress = sipAddress;
        _callLogin = callLogin;
        _callPhone = callPhone;
        _callName = callName;
        _withVideo = withVideo;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {

        System.out.println("-// MyCall == onCallState ====================================== ");

        CallInfo ci = null;
        // If getInfo throws, the exception is swallowed and the observer below is still notified.
        try {
            ci = getInfo();

            WLog.d(TAG,"---//MyCall -- ci.getState= "+ci.getState());

            // On disconnect, the full call dump is written to the endpoint log at level 3.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            {
                SwigSipService._endpoint.utilLogWrite(3, TAG, dump(true, ""));
            }

        } catch (Exception e) {
        }

        SwigSipService._observer.notifyCallState(this);

    } /* onCallState */

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {


        System.out.println("-// MyCall == onCallMediaState ====================================== ");

        CallInfo ci;
        try {
            // Unlike onCallState, a failure to read call info returns here, and the observer is
            // not notified.
            ci = getInfo();
        } catch (Exception e) {
            return;
        }


        CallMediaInfoVector cmiv = ci.getMedia();
        // The loop index is also the media index passed to getAudioMedia, so the two must stay in
        // step.
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Remote hold is accepted as well as active, so audio stays wired while the other side
            // holds the call.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                    cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                try {
                    // connect ports
                    AudioMedia aud_med = getAudioMedia(i);
                    // Both receive and transmit levels are adjusted by a factor of 2.0, where 1.0
                    // would leave them unchanged.
                    aud_med.adjustRxLevel(2.0f);
                    aud_med.adjustTxLevel(2.0f);

                    // Two links give two-way audio: microphone into the call, then call into the
                    // speaker.
                    AudioMedia mic_dev_med = SwigSipService._endpoint.audDevManager().getCaptureDevMedia();
                    mic_dev_med.startTransmit(aud_med);
                    AudioMedia play_dev_med =
                            SwigSipService._endpoint.audDevManager().getPlaybackDevMedia();
                    aud_med.startTransmit(play_dev_med);

                } catch (Exception e)
                {
                    // A failure on one stream is only printed, and the loop moves on to the next
                    // stream.
                    System.out.println("Failed connecting media ports" + e.getMessage());
                }

            } else if (cmi.getType() ==  pjmedia_type.PJMEDIA_TYPE_VIDEO
                    && cmi.getStatus() ==  pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                    && cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID)
            {
                Log.v("xzxz", "------// MyCall|onCallMediaState --!!!!! create vidWin|vidPrev");

                // If several streams match, the last one's window and capture device replace the
                // earlier ones.
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                vidPrev = new VideoPreview(cmi.getVideoCapDev());
            }
        }

        // Reached after every stream has been processed, so observers see the ports already
        // connected.
        SwigSipService._observer.notifyCallMediaState(this);



    } /* onCallMediaState */

    public boolean getWithVideo()
    {
        return _withVideo;
    }

    public boolean isStartCall() {
        return isStartCall;
    }

    public void setStartCall(boolean startCall) {
        isStartCall = startCall;
    }


    /**
     * The flag is cleared before makeCall, so it is already false even if makeCall throws.
     */
    public void doCall(String destUrl , CallOpParam prm) throws Exception
    {
        isStartCall = false;
        makeCall(destUrl, prm);
    }

    /**
     * Answers the incoming call with the SIP 603 Decline status; errors are logged, not rethrown.
     */
    public void declineIncomingCall()
    {
        CallOpParam prm = new CallOpParam();

        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        try {
            answer(prm);
        } catch (Exception e)
        {
            Log.e(TAG, "------// MyCall|Failed to decline incoming call", e);
        }
    }

    /**
     * Does nothing unless the call is active; otherwise it hangs up with the Decline status and
     * logs any failure.
     */
    public void hangUp()
    {
        if (isActive())
        {
            CallOpParam prm = new CallOpParam();

            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                hangup(prm);
            } catch (Exception e)
            {
                Log.e(TAG, "------// MyCall|Failed to hangUp call", e);
            }
        }
    }

    public String getSipAddress() {
        return _sipAddress;
    }

    public void setSipAddress(String sipAddress) {
        this._sipAddress = sipAddress;
    }

    public String getCallLogin() {
        return _callLogin;
    }

    public void setCallLogin(String callLogin) {
        this._callLogin = callLogin;
    }

    public String getCallPhone() {
        return _callPhone;
    }

    public void setCallPhone(String callPhone) {
        this._callPhone = callPhone;
    }

    public String getCallName()
    {
        return _callName;
    }

    public void setCallName(String callName)
    {
        this._callName = callName;
    }


    /**
     * Needs non-null data and _sipAddress. An empty string returns at once.
     */
    public void setContactDataPackedInString(String data)
    {
        Log.v("xzxz", "-----// MyCall -- setContactDataPackedInString    data= "+data);

        if(data.length() <= 0)
            return;

        // packed as "sipAddress&login&phone&name"
        String[] ss = data.split("&");

        // At least four parts are required and any extra parts are ignored. Example:
        // "sip:bob@host&bob&555&Bob" gives login "bob", phone "555" and name "Bob". With "a&b&c&"
        // split drops the trailing empty part, giving only 3 parts, so nothing changes.
        if(ss.length > 3)
        {
            // Fields are updated only when the first part contains this call's SIP address.
            if(ss[0].contains(_sipAddress))
            {
                _callLogin = ss[1];
                _callPhone = ss[2];
                _callName = ss[3];
            }
        }



    }

    /**
     * Lists only the four contact strings; the video flag and start state are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MyCall{");
        sb.append("_sipAddress='").append(_sipAddress).append('\'');
        sb.append(", _callLogin='").append(_callLogin).append('\'');
        sb.append(", _callPhone='").append(_callPhone).append('\'');
        sb.append(", _callName='").append(_callName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
