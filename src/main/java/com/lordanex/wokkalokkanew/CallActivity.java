/*
 * Runs the full-screen call screen. It reads the start mode and SIP address from the launching
 * intent, builds the outgoing, incoming or connecting layout in setScreenStartState, and drives
 * the call through SwigSipService commands. Call progress arrives as messages on the Handler
 * published in the static _handler, and updateCallState redraws the screen from each CallInfo.
 * Dialing and answering wait until checkSipPermissions or a permission result sets
 * _isPermissionOK, and _startMode records which of the two to carry out then. Hanging up, a
 * refused permission, message 100500 and a disconnected state all end in finishCall, which
 * notifies WLServer, stops the call and SIP services and closes the screen.
 */
package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.custom_classes.MSG_TYPE;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.service.SwigSipService;

/**
 * Call screen for start modes 101 (outgoing), 102 (incoming) and 100. It also receives call events
 * through its Handler.Callback: MSG_TYPE.CALL_STATE, MSG_TYPE.CALL_MEDIA_STATE and 100500.
 */
public class CallActivity extends Activity implements SurfaceHolder.Callback, Handler.Callback {
    public static final String LOG_TAG = "CallActivity";
    /**
     * Static pointer to the newest call screen, set in onCreate together with _handler and cleared
     * by onDestroy.
     */
    public static CallActivity inst;

    /**
     * Created with this activity as its callback, so every message sent to it runs handleMessage
     * on the thread that created the activity.
     */
    private final Handler handler = new Handler(this);
    private static CallInfo lastCallInfo;

    private SurfaceView surfaceInVideo;
    private SurfaceView surfacePreview;
    /**
     * Static, so one preview callback object is shared by every instance; it is added and removed
     * next to this activity's own incoming-video callback.
     */
    private static VideoPreviewHandler previewHandler = new VideoPreviewHandler();

    /**
     * Start mode from the intent, -1 when absent; answerCall can overwrite it with
     * SwigSipService.ANSWER_CALL so that a later permission grant answers instead of doing
     * nothing.
     */
    private int _startMode = -1;
    private String _sipAddress = null;

    public static Handler _handler;
    private MediaPlayer _alertPlayer;
    private MediaPlayer _dailPlayer;

    /**
     * Incoming-video surface kept in a static field; surfaceChanged sets it just before requesting
     * call video, and surfaceDestroyed clears it.
     */
    public static Surface _vidWinSurface = null;
    public static Surface _vidPrevSurface = null;

    /**
     * Only ever set to true, by checkSipPermissions or a granted permission result; it gates
     * dialing, answering, speaker routing and the surface callbacks.
     */
    private boolean _isPermissionOK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_call);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        _startMode = intent.getIntExtra("startMode", -1);

        _sipAddress = intent.getStringExtra("sipAddress");

        // Rewrites every ":5061" in the address to ":5060", so "sip:user@host:5061" is dialed as
        // "sip:user@host:5060"; null or empty addresses are left alone.
        if (_sipAddress != null && !_sipAddress.isEmpty())
            _sipAddress = _sipAddress.replace(":5061", ":5060");

        // The players must exist before onResume runs setScreenStartState, which starts them.
        initSounds();

        // Published statically here and withdrawn in onDestroy, so they point at this screen while
        // it lives.
        inst = this;
        _handler = handler;

        surfaceInVideo = findViewById(R.id.surfaceIncomingVideo);
        surfacePreview = findViewById(R.id.surfacePreviewCapture);

        // only for audio
        if (SwigSipService._currentCall == null || SwigSipService._currentCall.getSipCall() == null ||
                SwigSipService._currentCall.getSipCall().vidWin == null) {

            // Hidden when the current call has no video window; a later CALL_MEDIA_STATE message
            // can show them again through setupVideoSurface.
            surfaceInVideo.setVisibility(View.GONE);
            surfacePreview.setVisibility(View.GONE);
        }
    }

    /**
     * Routes sound to the loudspeaker in ringtone mode with the microphone unmuted; called from
     * onResume and the permission handlers, and undone by turnOffSpeakerAudio in onPause.
     */
    private void turnOnSpeakerAudio() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setMicrophoneMute(false);
    }

    private void turnOffSpeakerAudio() {
        AudioManager audioManager = (AudioManager) getSystemService
                (Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
    }

    /**
     * Stops speaker routing, the dial player, the surface callbacks and every service on each pause.
     * initSounds runs only in onCreate, so after a resume the dial sound no longer plays.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.v("xzxz", "-------//CallActivity -- onPause");

        turnOffSpeakerAudio();

        destroyDialPlayer();

        releaseSurfaces();

        // All three stop commands are sent on every pause, whether or not a call is active.
        SwigSipService.stopPrevVideoServiceCommand(this);
        SwigSipService.stopCallVideoServiceCommand(this);
        SwigSipService.stopSipServiceCommand(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // May only start a permission request; then _isPermissionOK stays false and the speaker
        // and callback setup below is left to the permission handlers.
        checkSipPermissions(CallActivity.this);

        // Move UI in proper state
        setScreenStartState(_startMode);

        // The callbacks are added again on every resume because onPause removes them through
        // releaseSurfaces.
        if (_isPermissionOK)
        {
            turnOnSpeakerAudio();

            surfaceInVideo.getHolder().addCallback(this);
            surfacePreview.getHolder().addCallback(previewHandler);
        }

        Log.v("xzxz", "-------//CallActivity -- onResume");
    }

    @Override
    protected void onDestroy() {
        // Only the alert player is released here; the dial player is released in onPause or once
        // the call is confirmed.
        destroyAlertPlayer();

        // A newer call screen may already have taken these.
        if (inst == this) {
            _handler = null;
            inst = null;
        }
        super.onDestroy();
    }

    public void showPreview(View v) {
        SurfaceView surfacePreview = findViewById(R.id.surfacePreviewCapture);
        surfacePreview.setVisibility(View.VISIBLE);
    }

    public void hidePreview(View v) {
        SurfaceView surfacePreview = findViewById(R.id.surfacePreviewCapture);
        surfacePreview.setVisibility(View.GONE);
    }

    public void answerCall(View v) {
        Log.v("xzxz", "-------//CallActivity ++ answerCall");

        // The view is null-checked, so the method can also run without a tapped button.
        if (v != null)
            v.setVisibility(View.GONE);

        stopIncomingCallSound();

        if (_isPermissionOK) {
            TextView tvStatus = findViewById(R.id.tvStatus);

            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText("Идет соединение");

            SwigSipService.startSipServiceCommand(this, SwigSipService.ANSWER_CALL);
        } else {
            // Answer once the permissions have been granted
            _startMode = SwigSipService.ANSWER_CALL;
        }
    }

    public void hangupCall(View v) {
        Log.v("xzxz", "-------//CallActivity -- hangupCall");

        TextView tvStatus = findViewById(R.id.tvStatus);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText("Завершаю звонок");

        finishCall();
    }

    private void finishCall() {
        String login = null;

        // Takes the login of the current call, falling back to the incoming call; with neither, no
        // stop request is sent, but the services are still stopped and the screen still closes.
        if (SwigSipService._currentCall != null)
            login = SwigSipService._currentCall.getCallLogin();
        else if(SwigSipService._incomeCall != null)
            login = SwigSipService._incomeCall.getCallLogin();

        if (login != null) {
            final String finalLogin = login;
            // The stop request runs on its own thread so the UI thread does not wait for it, and
            // finish below does not wait for it either.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WLServer.stopSipCallRequest(finalLogin, false);
                }
            }).start();
        }

        SwigSipService.stopCallServiceCommand(CallActivity.this);
        SwigSipService.stopSipServiceCommand(CallActivity.this);

        finish();
    }

    private void doCall() {
        SwigSipService.startCallServiceCommand(this, _sipAddress);
    }

    private void setupVideoSurface() {
        SurfaceView surfaceInVideo = findViewById(R.id.surfaceIncomingVideo);
        surfaceInVideo.setVisibility(View.VISIBLE);

        SurfaceView surfacePreview = findViewById(R.id.surfacePreviewCapture);
        surfacePreview.setVisibility(View.VISIBLE);

    }

    private boolean isAnswerState() {
        View incomeLayout = findViewById(R.id.income_call_layout);
        return incomeLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        Log.v("xzxz", "-------//CallActivity -- InVid surfaceChanged");

        // Called after creation and again on every size or format change, so call video is
        // requested again each time with the current surface.
        _vidWinSurface = holder.getSurface();

        SwigSipService.startCallVideoServiceCommand(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("xzxz", "-------//CallActivity -- InVid surfaceDestroyed");
        _vidWinSurface = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.v("xzxz", "-------//CallActivity handleMessage");

        // CALL_STATE carries a CallInfo in msg.obj, which may be null. CALL_MEDIA_STATE signals a
        // media change. Code 100500 ends the call.
        if (msg.what == MSG_TYPE.CALL_STATE) {
            Log.v("xzxz", "-------//CallActivity handleMessage CALL_STATE");

            // msg.obj is cast directly, so a CALL_STATE sender must put a CallInfo or null there;
            // null leads to the disconnected text in updateCallState.
            CallInfo ci = (CallInfo) msg.obj;

            lastCallInfo = ci;

            updateCallState(ci);

        } else if (msg.what == MSG_TYPE.CALL_MEDIA_STATE) {
            Log.v("xzxz", "-------//CallActivity handleMessage CALL_MEDIA_STATE");

            // The video views are shown only once the current call has a video window; either way
            // the message counts as handled.
            if (SwigSipService._currentCall != null && SwigSipService._currentCall.getSipCall() != null &&
                    SwigSipService._currentCall.getSipCall().vidWin != null) {

                setupVideoSurface();
            }

            return true;
        } else if (msg.what == 100500) {
            Log.v("xzxz", "-------//CallActivity handleMessage - 100500");

            finishCall();

            return true;
        } else {
            return false;
        }

        // Reached only from the CALL_STATE branch, marking that message handled.
        return true;
    }

    /**
     * Builds the screen for a start mode: outgoing shows the cancel button and dials, incoming
     * shows answer and cancel, and mode 100 shows a status text and the answer button. onResume
     * calls it on every resume, so this code runs again after each pause.
     */
    private void setScreenStartState(int callType) {
        TextView tvType = findViewById(R.id.tvType);
        TextView tvCallerInfo = findViewById(R.id.tvCallerInfo);
        TextView tvInfo = findViewById(R.id.tvInfo);
        TextView tvDailToName = findViewById(R.id.tvDailToName);
        TextView tvDailToLogin = findViewById(R.id.tvDailToLogin);
        TextView avatarText = findViewById(R.id.avatar_text);

        View layoutCallType = findViewById(R.id.layoutCallType);
        View btCallAnswer = findViewById(R.id.btCallAnswer);
        View btCallCancelIn = findViewById(R.id.btCallCancelIn);
        View btCallCancelOut = findViewById(R.id.btCallCancelOut);
        View callLayout = findViewById(R.id.call_layout);
        View incomeLayout = findViewById(R.id.income_call_layout);

        layoutCallType.setVisibility(View.VISIBLE);

        // Outgoing call
        if (SwigSipService.START_MODE_CALL_OUT == callType) {
            incomeLayout.setVisibility(View.VISIBLE);

            btCallAnswer.setVisibility(View.GONE);
            btCallCancelIn.setVisibility(View.GONE);
            btCallCancelOut.setVisibility(View.VISIBLE);

            WLog.i(LOG_TAG, "_isPermissionOK before doCall = " + _isPermissionOK);

            // Without permission the dial is left to onRequestPermissionsResult or
            // onActivityResult, which call doCall for this mode.
            if (_isPermissionOK)
            {
                doCall();
            }

            if (SwigSipService._currentCall != null) {
                tvCallerInfo.setText(SwigSipService._currentCall.getCallName());
                tvInfo.setText(SwigSipService._currentCall.getCallLogin());

                // The avatar shows the first letter upper-cased, so the name "alex" gives "A"; an
                // empty name leaves the avatar text unchanged.
                if (SwigSipService._currentCall.getCallName().length() > 0) {
                    avatarText.setText(SwigSipService._currentCall.getCallName().subSequence(0, 1).toString().toUpperCase());
                }

                playDialSound();
            }
        }
        // Incoming call
        else if (SwigSipService.START_MODE_CALL_IN == callType) {
            callLayout.setVisibility(View.GONE);
            incomeLayout.setVisibility(View.VISIBLE);

            btCallAnswer.setVisibility(View.VISIBLE);
            btCallCancelIn.setVisibility(View.VISIBLE);
            btCallCancelOut.setVisibility(View.GONE);


            // Placeholder text; when an incoming call is known it is replaced by the caller's
            // login and tvInfo is then hidden.
            tvInfo.setText("Incoming call..");

            if (SwigSipService._incomeCall != null) {
                if (SwigSipService._incomeCall.getCallName().length() > 0) {
                    avatarText.setText(SwigSipService._incomeCall.getCallName().subSequence(0, 1).toString().toUpperCase());
                }

                tvCallerInfo.setText(SwigSipService._incomeCall.getCallName());
                tvInfo.setText(SwigSipService._incomeCall.getCallLogin());
                tvInfo.setVisibility(View.GONE);

                playIncomingCallSound();
            }
        }
        else if (100 == callType) {
            // Mode 100 leaves the layouts as they are and only sets the texts, the dial sound and
            // the answer button.
            tvInfo.setText("Идет соединение...");
            tvCallerInfo.setText("");

            playDialSound();

            btCallAnswer.setVisibility(View.VISIBLE);
        }
    }

    // ---------- Sound ----------------------------------------------------------------------------
    private void initSounds() {
        // MediaPlayer.create returns null when the ringtone cannot be prepared, which the play,
        // stop and destroy helpers check for.
        _alertPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);

        try {
            // The dial tone is read from the app's assets and prepared synchronously; any failure
            // here is only logged.
            AssetFileDescriptor afd = getAssets().openFd("sounds/connection.mp3");

            _dailPlayer = new MediaPlayer();
            _dailPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            afd.close();

            _dailPlayer.prepare();
        } catch (Exception e) {
           WLog.e(LOG_TAG, e);
        }
    }

    private void playIncomingCallSound() {
        Log.v("xzxz", "-------//CallActivity playIncomingCallSound");

        if (_alertPlayer != null) {
            _alertPlayer.start();
        }
    }

    private void stopIncomingCallSound() {
        Log.v("xzxz", "-------//CallActivity stopIncomingCallSound");

        if (_alertPlayer != null) {
            _alertPlayer.stop();
        }
    }

    private void playDialSound() {
        Log.v("xzxz", "-------//CallActivity playDailSound");

        if (_dailPlayer != null) {
            _dailPlayer.start();
        }
    }

    private void stopDialSound() {
        Log.v("xzxz", "-------//CallActivity stopDailSound");

        if (_dailPlayer != null) {
            _dailPlayer.stop();
        }
    }

    private void destroyAlertPlayer() {
        Log.v("xzxz", "-------//CallActivity destroyAlertPlayer");

        if (_alertPlayer != null) {
            stopIncomingCallSound();
            _alertPlayer.release();
            _alertPlayer = null;
        }
    }

    /**
     * Stops before releasing and then nulls the field, so later calls to this method or to the
     * play and stop helpers do nothing.
     */
    private void destroyDialPlayer() {
        Log.v("xzxz", "-------//CallActivity destroyDialPlayer");

        if (_dailPlayer != null) {
            stopDialSound();
            _dailPlayer.release();
            _dailPlayer = null;
        }
    }

    /**
     * Removing the callbacks keeps surfaceChanged from restarting video after a pause. The surfaces
     * stay: they belong to the views, which release them.
     */
    private void releaseSurfaces() {
        SurfaceView surfaceInVideo = findViewById(R.id.surfaceIncomingVideo);
        SurfaceView surfacePreview = findViewById(R.id.surfacePreviewCapture);

        if (surfaceInVideo != null) {
            surfaceInVideo.getHolder().removeCallback(this);
        }

        if (surfacePreview != null) {
            surfacePreview.getHolder().removeCallback(previewHandler);
        }
    }

    /**
     * Redraws the screen from one CallInfo: null shows a disconnected text, states before
     * CONFIRMED keep the incoming or dialing view, and CONFIRMED or later switch to the in-call
     * layout and drop the dial tone.
     */
    private void updateCallState(CallInfo ci) {
        WLog.d(LOG_TAG, "-------//CallActivity updateCallState...");

        TextView tvCallerInfo = findViewById(R.id.tvCallerInfo);
        TextView tvInfo = findViewById(R.id.tvInfo);
        TextView tvType = findViewById(R.id.tvType);
        TextView tvDailToName = findViewById(R.id.tvDailToName);
        TextView tvDailToLogin = findViewById(R.id.tvDailToLogin);

        View layoutCallType = findViewById(R.id.layoutCallType);
        View btCallAnswer  = findViewById(R.id.btCallAnswer);
        View callLayout  = findViewById(R.id.call_layout);
        View incomeLayout  = findViewById(R.id.income_call_layout);

        if (null == ci) {
            Log.v("xzxz", "-------//CallActivity updateCallState ci == null");
            tvInfo.setText("Call disconnected");

            btCallAnswer.setVisibility(View.GONE);
            return;
        }

        Log.v("xzxz", "-------//CallActivity updateCallState ci.getLastReason= " + ci.getLastReason());
        Log.v("xzxz", "-------//ci.getStateText= " + ci.getStateText());
        Log.v("xzxz", "-------//ci.getRole= " + ci.getRole());
        Log.v("xzxz", "-------//ci.getRemoteUri= " + ci.getRemoteUri());
        Log.v("xzxz", "-------//ci.getState= " + ci.getState());

        if (SwigSipService._currentCall != null && SwigSipService._currentCall.getSipCall() != null) {
            tvCallerInfo.setText(SwigSipService._currentCall.getCallName());
            tvInfo.setText(SwigSipService._currentCall.getCallLogin());
        }

        // Caller role
        if (ci.getRole() == 0) {
            // Role 0 is the caller side, which has nothing to answer.
            btCallAnswer.setVisibility(View.GONE);
        }

        String call_state = "";

        // Before the call is confirmed (state 5) keep the dialing screen.
        if (ci.getState() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            // Callee role
            if (ci.getRole() == 1)
            {
                // The callee side keeps the incoming layout until the call is confirmed; the
                // caller side shows the SIP state text instead.
                callLayout.setVisibility(View.GONE);
                incomeLayout.setVisibility(View.VISIBLE);

                call_state = "Incoming call..";
            }
            else
                call_state = ci.getStateText();

        } else if (ci.getState() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            callLayout.setVisibility(View.VISIBLE);
            incomeLayout.setVisibility(View.GONE);

            tvDailToName.setVisibility(View.GONE);
            tvDailToLogin.setVisibility(View.GONE);
            layoutCallType.setVisibility(View.GONE);

            // The first state at CONFIRMED or later releases the dial player; later states find
            // the field null and skip it.
            destroyDialPlayer();

            call_state = ci.getStateText();

            // Disconnected
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // For a last reason of "Busy Here" the status reads "Call disconnected: Busy Here"
                // just before finishCall closes the screen.
                call_state = "Call disconnected: " + ci.getLastReason();

                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    if (SwigSipService._currentCall != null && SwigSipService._currentCall.getSipCall() != null) {
                        // The call service is stopped here only when a current call exists;
                        // finishCall sends the same stop command in every case.
                        SwigSipService.stopCallServiceCommand(this);
                    }

                    finishCall();
                }
            }
        }

        Log.v("xzxz", "-------//call_state= " + call_state);

        // Runs for every non-null CallInfo, replacing the login set above with the state text.
        tvInfo.setText(call_state);
    }

    /**
     * Either marks permissions as granted or starts a request; the handlers below act only on
     * answers with MainActivity.VIDEO_CALL_REQUEST.
     */
    public void checkSipPermissions(Activity activity)
    {
        if(activity == null)
            return;

        Log.d("WL", "-----------------------// CallActivity -- checkSipPermissions...");

        if(!LocalPermissionsChecker.isSipVideoPermissionGranted(activity))
        {
            LocalPermissionsChecker.requestSipVideoPermission(activity);
        }
        else
        {
            Log.d("WL", "-----------------------// CallActivity -- Permission is OK.");

            _isPermissionOK = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Repeats the onResume setup that was skipped while permissions were missing, then carries
        // out the deferred action for _startMode; a refusal ends the call through finishCall.
        if (requestCode == MainActivity.VIDEO_CALL_REQUEST) {
            if (LocalPermissionsChecker.isSipVideoPermissionGranted(this)) {
                _isPermissionOK = true;

                turnOnSpeakerAudio();

                surfaceInVideo.getHolder().addCallback(this);
                surfacePreview.getHolder().addCallback(previewHandler);

                // Only the outgoing and answer modes act here; an incoming call that has not been
                // answered still waits for the answer button.
                switch (_startMode) {
                    case SwigSipService.START_MODE_CALL_OUT: {
                        doCall();
                    }
                    break;
                    case SwigSipService.ANSWER_CALL:
                        TextView tvStatus = findViewById(R.id.tvStatus);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText("Идет соединение");

                        SwigSipService.startSipServiceCommand(this, SwigSipService.ANSWER_CALL);
                        break;
                }
            } else {
                finishCall();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        WLog.i(LOG_TAG, "requestCode = " + requestCode + " resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Same handling as onRequestPermissionsResult, for a request whose answer comes back as an
        // activity result.
        if (requestCode == MainActivity.VIDEO_CALL_REQUEST) {
            if (LocalPermissionsChecker.isSipVideoPermissionGranted(this)) {
                _isPermissionOK = true;

                turnOnSpeakerAudio();

                surfaceInVideo.getHolder().addCallback(this);
                surfacePreview.getHolder().addCallback(previewHandler);

                switch (_startMode) {
                    case SwigSipService.START_MODE_CALL_OUT: {
                        doCall();
                    }
                    break;
                    case SwigSipService.ANSWER_CALL:
                        TextView tvStatus = findViewById(R.id.tvStatus);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText("Идет соединение");

                        SwigSipService.startSipServiceCommand(this, SwigSipService.ANSWER_CALL);
                        break;
                }

            } else {
                finishCall();
            }
        }
    }

    // Back navigation is disabled during a call
    @Override
    public void onBackPressed() {
    }

    /**
     * The surface is taken in surfaceChanged, which the holder calls at least once after creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
}
