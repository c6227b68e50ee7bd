/*
 * Shows a full-screen SIP call screen for outgoing, incoming or answered calls, chosen by the
 * start mode and SIP address in its launch intent. onCreate publishes the instance and its Handler
 * in static fields, loads the ringtone and dial players, fills the start texts and, for outgoing
 * calls, starts the call service. Call progress arrives as Handler messages that update the views,
 * reveal the video views once a video window exists, or end the call. onResume enables the speaker
 * and registers surface callbacks that publish the video surfaces; onPause undoes this and stops
 * the video and SIP services.
 */
package com.lordanex.wokkalokkanew;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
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

public class WatchCallActivity extends Activity implements SurfaceHolder.Callback, Handler.Callback  {

    /**
     * Handler(Callback) binds to the Looper of the thread that builds the activity, so
     * handleMessage runs on that thread.
     */
    private final Handler handler = new Handler(this);

    private static final String TAG = "WatchCallActivity";

    /**
     * Static so code outside the instance can reach the live screen; WatchVideoPreviewHandler
     * passes inst as the Context for its preview command.
     */
    public static WatchCallActivity inst = null;
    public static Handler _handler;

    /**
     * Written by the surface callbacks and set to null in surfaceDestroyed; releaseSurfaces leaves
     * them to the views that own and release them.
     */
    public static Surface _vidPrevSurface;
    public static Surface _vidWinSurface;

    private SurfaceView surfaceInVideo;
    private SurfaceView surfacePreview;

    private MediaPlayer _alertPlayer;
    private MediaPlayer _dailPlayer;

    /**
     * Static and shared by every instance, so the same callback object is added in onResume and
     * removed in releaseSurfaces.
     */
    private static WatchVideoPreviewHandler previewHandler = new WatchVideoPreviewHandler();

    private String _sipAddress = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_call);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Defaults to -1 when the extra is absent, which matches no branch in setScreenStartState,
        // so no call starts and no sound plays.
        _startMode = getIntent().getIntExtra("startMode", -1);

        _sipAddress = getIntent().getStringExtra("sipAddress");
        if (_sipAddress != null && !_sipAddress.isEmpty()) {
            // Replaces every ":5061" with ":5060", for example sip:user@host:5061 becomes
            // sip:user@host:5060; null or empty values are kept unchanged.
            _sipAddress = _sipAddress.replace(":5061", ":5060");
        }

        // Set before setScreenStartState so both already point at this screen when the outgoing
        // branch starts the call service.
        inst = this;
        _handler = handler;

        // Must run before setScreenStartState, which may start the dial or ringtone player; a
        // player that failed to load stays null and is skipped without sound.
        initSounds();

        setScreenStartState(_startMode);

        surfaceInVideo = findViewById(R.id.surfaceIncomingVideo);
        surfacePreview = findViewById(R.id.surfacePreviewCapture);
        // The video views start hidden when there is no video window. A CALL_MEDIA_STATE message
        // shows them later through setupVideoSurface.
        if (SwigSipService._currentCall == null || SwigSipService._currentCall.getSipCall() == null || SwigSipService._currentCall.getSipCall().vidWin == null) {
            surfaceInVideo.setVisibility(View.GONE);
            surfacePreview.setVisibility(View.GONE);
        }

        findViewById(R.id.btCallAnswer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall(v);
            }
        });

        findViewById(R.id.btCallEnd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupCall(v);
            }
        });

    }



    //SPEAKER
    private void turnOnSpeakerAudio(){
        // Routes call audio to the loudspeaker in communication mode with the microphone unmuted;
        // onResume turns this on and onPause returns to normal mode.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
    }

    private void turnOffSpeakerAudio(){
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
    }

    //DISTROY STOP SETTINGS
    protected void onPause(){
        super.onPause();

        // Audio routing goes back to normal first, then the players are released and the surface
        // callbacks removed, and finally the preview video, call video and SIP service stop
        // commands are sent. Any pause of the screen therefore sends these stop commands.
        turnOffSpeakerAudio();
        destroyAllPlayers();
        releaseSurfaces();

        SwigSipService.stopPrevVideoServiceCommand(this);
        SwigSipService.stopCallVideoServiceCommand(this);
        SwigSipService.stopSipServiceCommand(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        turnOnSpeakerAudio();
        // Added on each resume and removed in onPause through releaseSurfaces, so surfaces are
        // published only while the screen is in the foreground.
        surfaceInVideo.getHolder().addCallback(this);
        surfacePreview.getHolder().addCallback(previewHandler);
    }

    @Override
    protected void onDestroy(){
        // Cleared before super.onDestroy so the static fields stop pointing at this screen, unless
        // a newer call screen has already taken them.
        if (WatchCallActivity.inst == this) {
            WatchCallActivity._handler = null;
            WatchCallActivity.inst = null;
        }

        super.onDestroy();
    }

    // back button is disabled
    @Override
    public void onBackPressed() {
    }

    //PREVIEW
    public void showPreview(View view) {
        SurfaceView preview_surface = findViewById(R.id.surfacePreviewCapture);
        preview_surface.setVisibility(View.VISIBLE);
    }

    public void hidePreview(View view) {
        SurfaceView preview_surface = findViewById(R.id.surfacePreviewCapture);
        preview_surface.setVisibility(View.GONE);
    }

    // call functions
    public void answerCall(View view) {
        // The tapped answer button hides itself; a null view skips this but still answers.
        if (view != null) { view.setVisibility(View.GONE); }

        stopIncomingCallSound();

        TextView tv = findViewById(R.id.tvStatus);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Идет соединение");

        // Answering goes to the SIP service as the ANSWER_CALL command; the views change again
        // only when CALL_STATE messages arrive.
        SwigSipService.startSipServiceCommand(this, SwigSipService.ANSWER_CALL);
    }

    public void hangupCall(View view) {
        Log.v("xzxz", "-------//WatchCallActivity -- hangupCall");
        TextView tv = findViewById(R.id.tvStatus);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Завершаю звонок");
        finishCall();
    }

    private void finishCall() {
        // Prefers the current call's login and falls back to the incoming call's. With neither, no
        // stop request is sent, but the services are still stopped and the screen closed.
        String callLogin = null;
        if (SwigSipService._currentCall != null) {
            callLogin = SwigSipService._currentCall.getCallLogin();
        }
        else if (SwigSipService._incomeCall != null) {
            callLogin = SwigSipService._incomeCall.getCallLogin();
        }
        if (callLogin != null) {
            final String finalLogin = callLogin;
            // The stop request runs on its own thread so the UI thread does not wait for WLServer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WLServer.stopSipCallRequest(finalLogin, false);
                }
            }).start();
        }

        // Reached from the end button, from message 100500 and from a disconnected state, and each
        // path sends these stop commands and finishes the screen.
        SwigSipService.stopCallServiceCommand(this);
        SwigSipService.stopSipServiceCommand(this);
        finish();
    }

    private void doCall(){
        // Uses the rewritten _sipAddress from onCreate, which is null when the intent had no
        // sipAddress extra.
        SwigSipService.startCallServiceCommand(this, _sipAddress);
    }

    //SURFACES
    private void setupVideoSurface() {
        // Only makes both views visible; their surfaces are then published by the surfaceChanged
        // callbacks once the views get surfaces.
        SurfaceView surfaceInputs = findViewById(R.id.surfaceIncomingVideo);
        surfaceInputs.setVisibility(View.VISIBLE);

        SurfaceView surfacePreview = findViewById(R.id.surfacePreviewCapture);
        surfacePreview.setVisibility(View.VISIBLE);
    }

    private int _startMode = -1;

    //SOUNDS
    private void initSounds() {
        Uri defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
        // MediaPlayer.create returns null when the ringtone cannot be loaded; the null checks in
        // the play and stop methods allow for that.
        _alertPlayer = MediaPlayer.create(this, defaultRingtoneUri);

        try {
            //dail
            AssetFileDescriptor afd_dail = getAssets().openFd("sounds/connection.mp3");
            _dailPlayer = new MediaPlayer();
            _dailPlayer.setDataSource(afd_dail.getFileDescriptor(), afd_dail.getStartOffset(), afd_dail.getLength());
            afd_dail.close();
            _dailPlayer.prepare();
        } catch (Exception e) {
            WLog.e("WatchCallActivity", e);
        }
    }

    private void playIncomingCallSound() {
        Log.v("xzxz", "-------//WatchCallActivity playIncomingCallSound");
        if (_alertPlayer != null) {
            _alertPlayer.start();
        }
        // Vibration starts even when the ringtone player is null.
        startVibrate();
    }

    private void stopIncomingCallSound() {
        Log.v("xzxz", "-------//WatchCallActivity stopIncomingCallSound");
        if (_alertPlayer  != null) {
            // After stop, a MediaPlayer needs prepare before start can play it again.
            _alertPlayer.stop();
        }
        stopVibrate();
    }

    private void playDialSound() {
        Log.v("xzxz", "-------//WatchCallActivity playDailSound");
        if (_dailPlayer != null) {
            _dailPlayer.start();
        }
    }

    private void stopDialSound() {
        Log.v("xzxz", "-------//WatchCallActivity stopDailSound");
        if (_dailPlayer != null) {
            _dailPlayer.stop();
        }
    }

    private void destroyAllPlayers() {
        Log.v("xzxz", "-------//WatchCallActivity stopALLLLLSound");
        // Each player is stopped, released and set to null, so later play or stop calls skip it;
        // stopIncomingCallSound also cancels vibration.
        if (_alertPlayer != null) {
            stopIncomingCallSound();
            _alertPlayer.release();
            _alertPlayer = null;
        }
        if (_dailPlayer != null) {
            stopDialSound();
            _dailPlayer.release();
            _dailPlayer = null;
        }
    }

    //VIBRATIONS
    private void startVibrate() {
        // The timings mean 500 ms off (amplitude 0), then 500 ms on (-1, which is
        // VibrationEffect.DEFAULT_AMPLITUDE). A repeat index of 0 loops from the start of the
        // pattern until stopVibrate cancels it.
        long[] pattern = {500, 500};
        int[] lights = {0, -1};
        long repeat = 0;

        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and later take per-step amplitudes. Older versions take only the timing pattern,
        // whose first entry is also an off period.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, lights, (int)repeat));
        }
        else {
            vibrator.vibrate(pattern, (int)repeat);
        }
    }
    private void stopVibrate() {
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    //RELEASE
    private void releaseSurfaces() {
        SurfaceView surfaceInputs = findViewById(R.id.surfaceIncomingVideo);
        SurfaceView surfacePreview = findViewById(R.id.surfacePreviewCapture);

        // findViewById returns null when the layout has no such view, so each removal is guarded.
        if(surfaceInputs != null){
            surfaceInputs.getHolder().removeCallback(this);
        }
        if(surfacePreview != null){
            surfacePreview.getHolder().removeCallback(previewHandler);
        }
    }

    //CALLBACKS
    // SurfaceHolder.Callback functions
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged fires after creation and again on every size or format change, so the
        // call video start command can be sent more than once for the same view.
        _vidWinSurface = holder.getSurface();
        SwigSipService.startCallVideoServiceCommand(this);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that no Surface stays published after the view's surface is gone.
        _vidWinSurface = null;
    }

    /**
     * Message codes: CALL_STATE carries a CallInfo in obj, CALL_MEDIA_STATE means the media
     * changed, and 100500 ends the call. Returning false leaves any other code unhandled.
     */
    public boolean handleMessage(Message msg) {
        Log.v("xzxz", "-------//WatchCallActivity handleMessage");
        if (msg.what == MSG_TYPE.CALL_STATE) {
            Log.v("xzxz", "-------//WatchCallActivity handleMessage CALL_STATE");
            // Stored in a static field, so the latest call info outlives this instance.
            lastCallInfo = (CallInfo)msg.obj;

            updateCallState(lastCallInfo);

        } else if (msg.what == MSG_TYPE.CALL_MEDIA_STATE) {
            Log.v("xzxz", "-------//WatchCallActivity handleMessage CALL_MEDIA_STATE");
            // The video views appear only once the current SIP call has a video window; until then
            // they stay hidden from onCreate.
            if (SwigSipService._currentCall != null && SwigSipService._currentCall.getSipCall() != null
                    && SwigSipService._currentCall.getSipCall().vidWin != null) {
                setupVideoSurface();
            }
        } else if(msg.what == 100500) {
            Log.v("xzxz", "-------//WatchCallActivity handleMessage - 100500");
            finishCall();
        } else {
            return false;
        }

        return true;
    }
    private static CallInfo lastCallInfo = null;


    private void setScreenStartState(int startMode) {
        Log.v("xzxz", "-------//WatchCallActivity-setScreenStartState mode= "+startMode);

        TextView tvType = findViewById(R.id.tvType);
        TextView tvCallerInfo = findViewById(R.id.tvCallerInfo);
        TextView tvInfo = findViewById(R.id.tvInfo);
        TextView tvStatus = findViewById(R.id.tvStatus);
        View layoutCallType = findViewById(R.id.layoutCallType);
        View btCallAnswer = findViewById(R.id.btCallAnswer);

        // The call type area is made visible for every mode, including unknown ones.
        layoutCallType.setVisibility(View.VISIBLE);

        // 101: outgoing call, 102: incoming call, 100: answered call
        if (SwigSipService.START_MODE_CALL_OUT == startMode) {
            tvInfo.setText("Calling to..");
            btCallAnswer.setVisibility(View.GONE);
            // Without a current call, the name, login and dial sound are skipped, but doCall still
            // starts the call service.
            if (SwigSipService._currentCall != null) {
                tvCallerInfo.setText(SwigSipService._currentCall.getCallName());
                tvInfo.setText(SwigSipService._currentCall.getCallLogin());
                playDialSound();
            }
            doCall();
        }
        else if (SwigSipService.START_MODE_CALL_IN == startMode) {
            tvInfo.setText("Incoming call..");
            if (SwigSipService._incomeCall != null) {
                tvCallerInfo.setText(SwigSipService._incomeCall.getCallName());
                tvInfo.setText(SwigSipService._incomeCall.getCallLogin());
                playIncomingCallSound();
            }
            // The answer button is shown even when there is no incoming call object.
            btCallAnswer.setVisibility(View.VISIBLE);
        }
        else if (100 == startMode) {
            // This mode clears the caller name, plays the dial sound and keeps the answer button
            // visible.
            tvInfo.setText("Идет соединение...");
            tvCallerInfo.setText("");
            playDialSound();
            btCallAnswer.setVisibility(View.VISIBLE);
        }
    }

    //STATE CALLBACKS
    private void updateCallState(CallInfo ci) {
        WLog.d(TAG, "----// WatchCallActivity updateCallState...");

        TextView tvType = findViewById(R.id.tvType);
        TextView tvCallerInfo = findViewById(R.id.tvCallerInfo);
        TextView tvInfo = findViewById(R.id.tvInfo);
        TextView tvStatus = findViewById(R.id.tvStatus);
        View layoutCallType = findViewById(R.id.layoutCallType);
        View btCallAnswer = findViewById(R.id.btCallAnswer);

        // A null CallInfo, such as a CALL_STATE message without obj, changes only the text and
        // leaves sounds and buttons as they are.
        if (ci == null) {
            Log.v("xzxz", "-------//WatchCallActivity updateCallState ci == null");
            tvInfo.setText("Call disconnected");
            return;
        }

        Log.v("xzxz", "-------//WatchCallActivity updateCallState ci.getLastReason= "+ci.getLastReason());
        Log.v("xzxz", "-------//ci.getStateText= "+ci.getStateText());
        Log.v("xzxz", "-------//ci.getRole= "+ci.getRole());
        Log.v("xzxz", "-------//ci.getRemoteUri= "+ci.getRemoteUri());
        Log.v("xzxz", "-------//ci.getState= "+ci.getState());

        // The name and login come from the current call, not from the CallInfo.
        if (SwigSipService._currentCall != null) {
            tvCallerInfo.setText(SwigSipService._currentCall.getCallName());
            tvInfo.setText(SwigSipService._currentCall.getCallLogin());
        }

        // role 0: outgoing, role 1: incoming
        if (ci.getRole() == 0) {
            btCallAnswer.setVisibility(View.GONE);
        }

        // state 5: confirmed, state 6: disconnected
        String call_state_text = "";
        // Worked cases: role 1 in state 2 shows the answer button and "Incoming call..". Role 0 in
        // state 1 hides the button and takes its text from getStateText. State 5 hides the info
        // views and stops the dial sound, ringtone and vibration. State 6 does the same, then
        // stops the call service and finishes the screen.
        if (ci.getState() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            if (ci.getRole() == 1) {
                btCallAnswer.setVisibility(View.VISIBLE);
                layoutCallType.setVisibility(View.VISIBLE);
                call_state_text = "Incoming call..";
            } else {
                call_state_text = ci.getStateText();
            }
        }
        else if (ci.getState() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            btCallAnswer.setVisibility(View.GONE);
            layoutCallType.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);
            tvCallerInfo.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);

            stopDialSound();
            stopIncomingCallSound();

            // call_state_text is written only to the log at the end; no view shows it.
            call_state_text = ci.getStateText();

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                call_state_text = "Call disconnected: " + ci.getLastReason();
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    SwigSipService.stopCallServiceCommand(this);
                    finishCall();
                }
            }
        }

        Log.v("xzxz", "-------//call_state= "+call_state_text);
    }
}
