/*
 * Runs a SIP voice and video stack as an Android foreground service. Static helpers send intents,
 * and onStartCommand hands each one to a background job queue. A start action reads the SIP
 * credentials from preferences, builds the pjsua2 endpoint, transports and account, and arms a
 * timer that stops the service about 40 s later unless a call reaches the early state. Stack
 * callbacks arrive through the observer methods, which post messages to a main-thread handler; it
 * auto-answers, forwards call and media state to the call screens, and releases a disconnected
 * call. Outgoing calls are dialled only once the callee's presence reports online, and the static
 * endpoint, account and call slots are reset together when the stack stops.
 */
package org.pjsip.pjsua2.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.lordanex.wokkalokkanew.CallActivity;
import com.lordanex.wokkalokkanew.MainActivity;
import com.lordanex.wokkalokkanew.NativeFunctions;
import com.lordanex.wokkalokkanew.PrefHelper;
import com.lordanex.wokkalokkanew.R;
import com.lordanex.wokkalokkanew.WLFirebaseMessagingService;
import com.lordanex.wokkalokkanew.WLog;
import com.lordanex.wokkalokkanew.WatchCallActivity;
import com.lordanex.wokkalokkanew.sip.SipUtils;

import java.io.File;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountVideoConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.MediaFormatVideo;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.VidCodecParam;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.custom_classes.MSG_TYPE;
import org.pjsip.pjsua2.custom_classes.MyAccount;
import org.pjsip.pjsua2.custom_classes.MyAppObserver;
import org.pjsip.pjsua2.custom_classes.MyBuddy;
import org.pjsip.pjsua2.custom_classes.MyCall;
import org.pjsip.pjsua2.custom_classes.SwigSipCall;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_buddy_status;

/**
 * Serves both as the observer the pjsua2 wrapper classes report to, published through the static
 * _observer in onCreate, and as the callback of its own handler, so stack events end up in
 * handleMessage on the thread that created the service.
 */
public class SwigSipService extends BackgroundService implements SipServiceConstants, MyAppObserver, Handler.Callback {

    private static final String TAG = SwigSipService.class.getSimpleName();

    /**
     * Action strings that onStartCommand switches on; each static Command helper below puts one of
     * them on an intent.
     */
    public static final String ACTION_SIP_START = "start_SwigSipService";
    public static final String ACTION_SIP_STOP = "stop_SwigSipService";
    public static final String ACTION_SIP_HANDLE_IP_CHANGE = "handleIpChange_SwigSipService";
    public static final String ACTION_SIP_START_CALL = "startCall_SwigSipService";
    public static final String ACTION_SIP_MAKE_CALL = "makeCall_SwigSipService";
    public static final String ACTION_SIP_ON_CALL = "onCall_SwigSipService";
    public static final String ACTION_SIP_STOP_CALL = "stopCall_SwigSipService";
    public static final String ACTION_SIP_ANSWER_CALL = "answerCall_SwigSipService";
    public static final String ACTION_SIP_START_PREV_VIDEO = "startPrevVideo_SwigSipService";
    public static final String ACTION_SIP_STOP_PREV_VIDEO = "stopPrevVideo_SwigSipService";
    public static final String ACTION_SIP_START_CALL_VIDEO = "startCallVideo_SwigSipService";
    public static final String ACTION_SIP_STOP_CALL_VIDEO = "stopCallVideo_SwigSipService";
    public static final String ACTION_SIP_UNREG_ACC = "UnRegAccount_SwigSipService";
    public static final String ACTION_SIP_STOP_OLD_SIP_SHIT = "stopOldListeningSipShit_SwigSipService";
    public static final String ACTION_SIP_CHECK_CALL_STATE = "checkCallState_SwigSipService";

    /**
     * CANCEL_CALL and ANSWER_CALL are values for _onIncomingCall; only ANSWER_CALL makes the
     * handler answer an incoming call, and any other value leaves it ringing.
     */
    public static final int CANCEL_CALL = 1001;
    public static final int ANSWER_CALL = 1111;
    public static final int START_MODE_REGISTER = 100;
    public static final int START_MODE_CALL_OUT = 101;
    public static final int START_MODE_CALL_IN = 102;

    /**
     * Application context saved in onCreate; static so the timer task and the static helpers can
     * send commands without an instance.
     */
    private static Context _context;

    /**
     * Static, so only one checker timer is referenced at a time; startCallChecker cancels the
     * previous one before making a new one.
     */
    private static Timer _callChecker = null;
    private static int _checksCnt = 0;
    /**
     * Last registration text built by notifyRegState, e.g. "Registration successful"; written only
     * in handleMessage.
     */
    private String lastRegStatus;
    private int callStatus;

    /**
     * H.264 encoder size applied in startStack: 240 wide and 320 high. The codec id names the
     * entry looked up with getVideoCodecParam.
     */
    String H264_CODEC_ID = "H264/97";
    int H264_DEF_HEIGHT = 320;
    int H264_DEF_WIDTH = 240;

    /**
     * Stack objects shared with the call screens. They are null whenever the stack is down,
     * because stopStack and a failed startStack both reset them. _currentCall is the outgoing or
     * answered call; _incomeCall holds an incoming call until answerCall moves it into
     * _currentCall.
     */
    public static Endpoint _endpoint = null;
    public static MyAccount _account = null;
    public static SwigSipCall _currentCall = null;
    public static SwigSipCall _incomeCall = null;
    public static MyAppObserver _observer;
    /**
     * Bound to the main looper in onCreate; every observer callback posts to it.
     */
    private Handler _handler;

    private String _sipUserName;
    private String _sipDomain;
    private String _sipPass;
    /**
     * Auto-answer mode; stays ANSWER_CALL until a start or on-call command replaces it.
     */
    private int _onIncomingCall = ANSWER_CALL;

    /**
     * First tick after 10 s, then every 10 s.
     */
    private void startCallChecker() {
        Log.e("xzxz", "------//\\\\\\\\\\\\\\ SSS|_callChecker -- startCallChecker");
        // A checker left from an earlier call would end this one.
        stopCallChecker();
        _checksCnt = 0;
        _callChecker = new Timer();
        _callChecker.schedule(new UpdateTimeTask(), 10000, 10000);
    }

    private void stopCallChecker() {
        Log.e("xzxz", "------//\\\\\\\\\\\\\\\\ SSS|_callChecker -- stopCallChecker");
        if (_callChecker != null) {
            _callChecker.cancel();
            _callChecker = null;
        }
    }

    /**
     * Runs on the Timer's own thread. Ticks move the count 0→1, 1→2 and 2→3; the fourth tick, 40 s
     * after arming, sees 3 > 2, closes the call screens and sends the stop command. A call state
     * of early or later cancels the timer before that in handleMessage.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            Log.e("xzxz", "------//\\\\\\\\\\\\\\\\ SSS|_callChecker -- _checksCnt= " + _checksCnt);
            if (_checksCnt > 2) {
                _checksCnt = 0;
                stopCallChecker();

                Log.v("xzxz", "------//\\\\\\\\\\\\\\ SSS|_callChecker -- stopSipServiceCommand");
                closeCallActivity();
                SwigSipService.stopSipServiceCommand(_context);
            } else {
                _checksCnt++;
            }
        }
    }

    /**
     * Each helper only builds an intent and calls startService. The work happens later in
     * onStartCommand's queued job, so the caller neither waits nor gets a result.
     */
    public static void checkSipServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_CHECK_CALL_STATE);
        context.startService(i);
    }

    /**
     * Sends nothing while the stack is up, so the stored auto-answer mode is not replaced.
     * mStarted is read before queued jobs run, so two quick calls can both send; startStack's own
     * guard then makes the second a no-op.
     */
    public static void startSipServiceCommand(Context context, int onIncomingCall) {
        if (!isStarted()) {
            Intent i = new Intent(context, SwigSipService.class);
            i.setAction(ACTION_SIP_START);
            i.putExtra("onIncomingCall", onIncomingCall);
            context.startService(i);
        }
    }

    public static void stopSipServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_STOP);
        context.startService(i);
    }

    /**
     * Always asks for video. The sipAddress extra is only logged by the START_CALL branch; the
     * callee comes from _currentCall, set by loadCallData.
     */
    public static void startCallServiceCommand(Context context, String sipAddress) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_START_CALL);
        boolean isVideo = true;
        i.putExtra("withVideo", isVideo);
        i.putExtra("sipAddress", sipAddress);
        context.startService(i);
    }

    public static void startCallServiceCommand_old(Context context, String sipAddress, String phone,
                                                   String login, String name, boolean isVideo) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_START_CALL);
        i.putExtra("withVideo", isVideo);
        i.putExtra("sipAddress", sipAddress);

        i.putExtra("phone", phone);
        i.putExtra("login", login);
        i.putExtra("name", name);

        context.startService(i);
    }

    /**
     * Sent from notifyBuddyState once the callee is online, so makeCall then runs in a queued job
     * rather than inside the presence callback.
     */
    public static void makeCallServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_MAKE_CALL);
        context.startService(i);
    }

    /**
     * Only updates the auto-answer mode. A missing extra gives -1, which, like CANCEL_CALL, leaves
     * incoming calls unanswered.
     */
    public static void onIncomeCallServiceCommand(Context context, int onIncomingCall) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_ON_CALL);
        i.putExtra("onIncomingCall", onIncomingCall);
        context.startService(i);
    }

    public static void stopCallServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_STOP_CALL);
        context.startService(i);
    }

    public static void answerCallServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_ANSWER_CALL);
        context.startService(i);
    }

    public static void handleIpChangeServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_HANDLE_IP_CHANGE);
        context.startService(i);
    }

    public static void startCallVideoServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_START_CALL_VIDEO);
        context.startService(i);
    }

    public static void stopCallVideoServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_STOP_CALL_VIDEO);
        context.startService(i);
    }

    public static void startPrevVideoServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_START_PREV_VIDEO);
        context.startService(i);
    }

    public static void stopPrevVideoServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_STOP_PREV_VIDEO);
        context.startService(i);
    }

    public static void stopOldListeningSipServiceCommand(Context context) {
        Intent i = new Intent(context, SwigSipService.class);
        i.setAction(ACTION_SIP_STOP_OLD_SIP_SHIT);
        context.startService(i);
    }

    /**
     * Must run before the start-call command, because startStack reads the call's port to decide
     * on TLS and START_CALL dials nothing without _currentCall. An existing call object is kept,
     * so new data is ignored until the slot is cleared. The constructor takes password before
     * callPort, unlike this method's parameter order.
     */
    public static void loadCallData(String sipAddress, String callPort, String password, String server, String interval) {
        if (SwigSipService._currentCall == null) {
            SwigSipService._currentCall = new SwigSipCall(sipAddress, password, callPort, server, interval, true);
        }
    }

    /**
     * Binding is refused; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Volatile because the job thread writes it while static helpers read it on callers' threads.
     */
    static volatile boolean mStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any job is queued, so callbacks and the timer find the context, observer and
        // handler.
        _context = getApplicationContext();
        SwigSipService._observer = this;
        _handler = new Handler(this);

        Intent notificationIntent = new Intent(_context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
        String contentTitle = _context.getString(R.string.sip_calling);
        String notificationText = _context.getString(R.string.sip_calling);
        Notification notification = WLFirebaseMessagingService.getNotification(contentTitle,
                notificationText, pendingIntent, _context, false, false);
        // Promotes the service to the foreground with notification id 10101; tapping the
        // notification opens MainActivity.
        startForeground(10101, notification);

        // Library loading is queued here, ahead of the first command's job, which creates the
        // Endpoint from those libraries.
        enqueueJob(new Runnable() {
            @Override
            public void run() {
                WLog.d(TAG, "---// SSS|Creating SipService with priority: " + Thread.currentThread().getPriority());
                loadNativeLibraries();
                WLog.d(TAG, "---// SSS|SipService created!");
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // All actions run inside the queued job, never on the calling thread. A null intent or a
        // null action does nothing.
        enqueueJob(new Runnable() {
            @Override
            public void run() {
                WLog.d(TAG, "---//thr SSS onStartCommand...   threadId= " + Thread.currentThread().getId());
                if (intent == null) {
                    return;
                }

                final String action = intent.getAction();
                WLog.d(TAG, "---// SSS|onStartCommand -- action= " + action);

                if (action == null) {
                    return;
                }

                switch (action) {

                    case ACTION_SIP_START:
                        WLog.d(TAG, "------//SSS -- ACTION_SIP_START");
                        if (!isStarted()) {
                            stopStack();
                        }

                        // Defaults to CANCEL_CALL, so a start intent without the extra turns
                        // auto-answer off.
                        _onIncomingCall = intent.getIntExtra("onIncomingCall", CANCEL_CALL);
                        startStack(); // Start sip stack
                        break;
                    case ACTION_SIP_STOP:
                        // Hangs up here as well, because stopStack returns before its own stopCall
                        // when the stack flag is down.
                        if (_currentCall != null) {
                            stopCall();
                        }

                        Log.v("xzxz", "------// SSS|action -- stopStack");
                        stopStack();
                        break;
                    case ACTION_SIP_START_CALL:
                        Boolean withVideo = intent.getBooleanExtra("withVideo", true);
                        String sipAddress = intent.getStringExtra("sipAddress");
                        if (!isStarted()) {
                            stopStack();
                        }

                        // The TLS transport is decided inside startStack from _currentCall's port,
                        // so the call data must already be loaded.
                        startStack(); // Start sip stack
                        WLog.d(TAG, "ACTION_SIP_START_CALL sipAddress= " + sipAddress + " withVideo=" + withVideo);

                        // A stack that failed to start has no account to call from.
                        if (_currentCall != null && _account != null) {
                            WLog.d(TAG, "ACTION_SIP_START_CALL _currentCall sipAddress=" +
                                    _currentCall.getSipAddress() + " CallPort=" + _currentCall.getCallPort());

                            // Subscribes to the callee's presence. The dial itself, doCall in
                            // makeCall, waits until notifyBuddyState reports that address online.
                            startCheckBuddy(_currentCall.getSipAddress());
                            createCall(withVideo);
                        }

                        break;
                    case ACTION_SIP_MAKE_CALL:
                        makeCall();
                        break;
                    case ACTION_SIP_STOP_CALL:
                        stopCall();
                        break;
                    case ACTION_SIP_ANSWER_CALL:
                        answerCall();
                        break;
                    case ACTION_SIP_ON_CALL:
                        // Only the stored mode changes; a call already ringing is not answered by
                        // this command.
                        _onIncomingCall = intent.getIntExtra("onIncomingCall", -1);
                        break;
                    case ACTION_SIP_HANDLE_IP_CHANGE:
                        handleNetworkChange();
                        break;
                    case ACTION_SIP_START_CALL_VIDEO:
                        updateInVideoWindow(true);
                        break;
                    case ACTION_SIP_STOP_CALL_VIDEO:
                        updateInVideoWindow(false);
                        break;
                    case ACTION_SIP_START_PREV_VIDEO:
                        updatePreviewVideoWindow(true);
                        break;
                    case ACTION_SIP_STOP_PREV_VIDEO:
                        updatePreviewVideoWindow(false);
                        break;
                    case ACTION_SIP_UNREG_ACC:
                        unregAccount();
                        break;
                    case ACTION_SIP_STOP_OLD_SIP_SHIT:
                        stopOldListenSip();
                        break;
                    case ACTION_SIP_CHECK_CALL_STATE:
                        checkCallState();
                        break;
                }

                // Runs after every action. When no account exists, because the stack was stopped
                // or failed to start, the service stops itself; a stop command therefore always
                // ends here.
                if (SwigSipService._account == null) {
                    WLog.d(TAG, "----// SSS|No more configured accounts. Shutting down service");
                    stopSelf();
                }
            }
        });

        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    public static boolean isStarted() {
        return mStarted;
    }

    /**
     * Loads the four native libraries in this order. For the last three, an UnsatisfiedLinkError
     * is logged and rethrown inside a RuntimeException, which ends the job.
     */
    private void loadNativeLibraries() {
        try {
            System.loadLibrary("openh264");
            WLog.d(TAG, "----// SSS|OpenH264 loaded");
        } catch (Exception e) {
            WLog.e(TAG, e);
            throw new RuntimeException(e);
        }

        try {
            System.loadLibrary("pjsua2");
            WLog.d(TAG, "----// SSS|PJSIP pjsua2 loaded");
        } catch (UnsatisfiedLinkError e) {
            WLog.e(TAG, "----// SSS|Error while loading PJSIP pjsua2 native library: " + e.toString());
            throw new RuntimeException(e);
        }

        try {
            System.loadLibrary("ssl");
            WLog.d(TAG, "----// SSS|PJSIP ssl loaded");
        } catch (UnsatisfiedLinkError e) {
            WLog.e(TAG, "----// SSS|Error while loading PJSIP ssl native library: " + e.toString());
            throw new RuntimeException(e);
        }

        try {
            System.loadLibrary("crypto");
            WLog.d(TAG, "----// SSS|PJSIP crypto loaded");
        } catch (UnsatisfiedLinkError e) {
            WLog.e(TAG, "----// SSS|Error while loading PJSIP crypto native library: " + e.toString());
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onDestroy() {
        WLog.d(TAG, "----// SSS|Destroying SipService");
        // Stopping is queued so it runs in a job like other stack calls; super.onDestroy returns
        // without waiting for it.
        enqueueJob(new Runnable() {
            @Override
            public void run() {
                Log.v("xzxz", "------// SwigSipService|onDestroy -- stopStack");
                stopStack();
            }
        });

        super.onDestroy();
    }

    /**
     * Logs every line of the named file; any read error is printed and otherwise ignored.
     */
    private void testTlsFile(String fileName) {
        try {
            File myObj = new File(fileName);
            Scanner myReader = new Scanner(myObj);
            while (myReader.hasNextLine()) {
                String data = myReader.nextLine();
                WLog.d(TAG, "----// SSS stackStack -- " + data);
            }

            myReader.close();
        } catch (Exception e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while mStarted is set, and credentials are re-read from preferences on each
     * start. The order is libCreate, libInit, transports, account, codec settings, then libStart.
     * Any exception deletes what was made and leaves the endpoint and account null with mStarted
     * false.
     */
    private void startStack() {
        if (mStarted) return;

        try {
            _sipUserName = PrefHelper.Companion.getSipName();
            _sipDomain = PrefHelper.Companion.getSipDomain();
            _sipPass = PrefHelper.Companion.getSipPass();
            // Registration goes over UDP, so a TLS port in the stored domain is rewritten. For
            // example, "host:5061" becomes "host:5060", and other ports are left as they are.
            if (_sipDomain != null && !_sipDomain.isEmpty()) {
                _sipDomain = _sipDomain.replace(":5061", ":5060");
            }

            _endpoint = new Endpoint();
            _endpoint.libCreate();

            EpConfig epConfig = new EpConfig();
            // Level 4 for both the library log and the console output.
            epConfig.getLogConfig().setLevel(4);
            epConfig.getLogConfig().setConsoleLevel(4);

            UaConfig ua_cfg = epConfig.getUaConfig();
            ua_cfg.setUserAgent("App Android " + _endpoint.libVersion().getFull());

            MediaConfig med_cfg = epConfig.getMedConfig();
            // Voice activity detection is off. Quality is 10, both the conference bridge and the
            // sound device run at 16 kHz, the echo tail is 200 ms, and there are two media worker
            // threads.
            med_cfg.setNoVad(true);
            med_cfg.setHasIoqueue(true);
            med_cfg.setQuality(10);
            med_cfg.setClockRate(16000);
            med_cfg.setSndClockRate(16000);
            med_cfg.setEcTailLen(200);
            med_cfg.setThreadCnt(2);

            _endpoint.libInit(epConfig);

            // Add UDP transport.
            TransportConfig tcfg = new TransportConfig();
            // UDP always binds port 5060; a failure here throws into the cleanup below.
            tcfg.setPort(5060);

            int udpRez = _endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, tcfg);
            WLog.d(TAG, "UDP transportCreate RESULT= " + udpRez);

            //tlsTransport
            if ((_currentCall != null && _currentCall.getCallPort().equals("5061")) ||
                    (_incomeCall != null && _incomeCall.getCallPort().equals("5061"))) {
                TransportConfig tlsCfg = new TransportConfig();
                tlsCfg.setPort(5061); //tlsTransport

                TlsConfig tlsConfig = new TlsConfig();
                String key = PrefHelper.Companion.getTlsKey();
                String crt = PrefHelper.Companion.getTlsCrt();
                String ca = PrefHelper.Companion.getTlsCa();
                String pass = PrefHelper.Companion.getTlsPass();

                tlsConfig.setCertBuf(crt);
                tlsConfig.setCaBuf(ca);
                tlsConfig.setPrivKeyBuf(key);
                tlsConfig.setPassword(pass);

                tlsConfig.setMsecTimeout(5000);
                tlsConfig.setMethod(33);
                tlsConfig.setVerifyServer(true);
                tlsConfig.setVerifyClient(false);

                tlsCfg.setTlsConfig(tlsConfig);
                int tlsRez = _endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, tlsCfg);
                WLog.d(TAG, "TLS transportCreate RESULT= " + tlsRez);
            }

            //---- регистрируем ---------
            AccountConfig acfg = new AccountConfig();
            WLog.d(TAG, "----// SSS stackStack -- Starting PJSIP sip:" + _sipUserName + "@" + _sipDomain);
            acfg.setIdUri("sip:" + _sipUserName + "@" + _sipDomain);
            acfg.getRegConfig().setRegistrarUri("sip:" + _sipDomain + ";transport=udp");

            AuthCredInfoVector cred = acfg.getSipConfig().getAuthCreds();
            cred.add(new AuthCredInfo("Digest", "*", _sipUserName, 0, _sipPass));
            acfg.getNatConfig().setIceEnabled(true);

            AccountVideoConfig videoConfig = acfg.getVideoConfig();
            videoConfig.setAutoTransmitOutgoing(true);
            videoConfig.setAutoShowIncoming(true);

            _account = new MyAccount(acfg);
            _account.create(acfg);
            // The numeric account id is saved so unregAccount can look the account up later.
            PrefHelper.Companion.setSipAccId(_account.getId());

            // Only the encoder format of the H.264 entry is changed; the rest of the parameters
            // are written back as read.
            VidCodecParam h264CodecParam = _endpoint.getVideoCodecParam(H264_CODEC_ID);
            MediaFormatVideo mediaFormatVideo = h264CodecParam.getEncFmt();
            mediaFormatVideo.setWidth(H264_DEF_WIDTH);
            mediaFormatVideo.setHeight(H264_DEF_HEIGHT);
            h264CodecParam.setEncFmt(mediaFormatVideo);
            _endpoint.setVideoCodecParam(H264_CODEC_ID, h264CodecParam);

            _endpoint.libStart();
            WLog.d(TAG, "----// PJSIP started! sip:" + _sipUserName + "@" + _sipDomain);

            // Set only after libStart succeeds, and then the checker is armed. So even a stack
            // started only to register stops itself about 40 s later unless a call reaches the
            // early state.
            mStarted = true;
            startCallChecker();
        } catch (Exception e) {
            WLog.e(TAG, e);
            // What was made before the failure goes with it, so the next start can make its own.
            if (_account != null) _account.delete();
            if (_endpoint != null) {
                try {
                    _endpoint.libDestroy();
                } catch (Exception ex) {
                    WLog.e(TAG, ex);
                }
                _endpoint.delete();
            }
            _endpoint = null;
            _account = null;
            mStarted = false;
        }

    }

    /**
     * Does nothing while the stack is down. The call goes first, then buddies and the account,
     * then libDestroy. The finally block clears every shared field even if destruction throws, so
     * the next startStack builds from scratch.
     */
    private void stopStack() {
        WLog.e(TAG, "***************-// stopStack");
        if (!mStarted) {
            return;
        }

        // Registers the current thread with the library before any pjsua2 call.
        checkThread();
        // The checker of this stack stops with it.
        stopCallChecker();
        stopCall();

        try {
            WLog.d(TAG, "***************-// Stopping PJSIP");
            if (_account != null) {
                _account.clearAllBuddies();
                _account.delete();
                _account = null;
            }
            Runtime.getRuntime().gc();

            _endpoint.libDestroy();
            _endpoint.delete();
            _endpoint = null;

            WLog.d(TAG, "***************-// PJSIP stopped");
        } catch (Exception e) {
            WLog.e(TAG, e);
        } finally {
            mStarted = false;
            _currentCall = null;
            _incomeCall = null;
            _endpoint = null;
            _account = null;
        }
    }

    /**
     * Skips when the stored id is 0 or lower; lookup, deregistration and shutdown errors are only
     * logged.
     */
    private void unregAccount() {
        int sipAccId = PrefHelper.Companion.getSipAccId();
        if (sipAccId > 0) {
            try {
                Account acc = Account.lookup(sipAccId);
                if (acc != null) {
                    acc.setRegistration(false);
                    acc.shutdown();
                }
            } catch (Exception e) {
                WLog.e(TAG, e);
            }
        }
    }

    /**
     * Hands this service to SipUtils and asks it to end its call with the saved context.
     */
    private void stopOldListenSip() {
        WLog.d(TAG, "stopOldListenSip");
        SipUtils.getSipUtils(this);
        SipUtils.endSipCall(_context);
    }

    /**
     * Adds a subscribing buddy for the address, whose presence reports reach notifyBuddyState.
     * Needs a non-null _account, which the START_CALL branch checks.
     */
    private void startCheckBuddy(String sipAddress) {
        BuddyConfig cfgBuddy = new BuddyConfig();
        cfgBuddy.setSubscribe(true);
        cfgBuddy.setUri(sipAddress);

        _account.addBuddy(cfgBuddy);
    }

    /**
     * Makes the pjsua2 call object only when the wrapper has none, so a repeated start-call
     * command keeps the existing one.
     */
    private void createCall(boolean withVideo) {
        if (_currentCall != null && _currentCall.getSipCall() == null) {
            _currentCall.createCall(_account, 1);
        }
    }

    /**
     * Returns quietly when no call object is prepared. One audio stream is always requested; video
     * follows the wrapper's flag, so false gives 0 video streams. On failure the wrapper is
     * deleted and cleared, and a new start-call needs loadCallData again.
     */
    private void makeCall() {
        WLog.d(TAG, "---// SSS  makeCall >>> ");
        checkThread();
        if (_currentCall == null || _currentCall.getSipCall() == null) {
            return;
        }

        try {
            CallOpParam prm = new CallOpParam();
            CallSetting opt = prm.getOpt();
            opt.setAudioCount(1);
            opt.setVideoCount(!_currentCall.getWithVideo() ? 0 : 1);

            WLog.d(TAG, "---// SSS do .doCall >>> ..." + _currentCall.getSipAddress());

            _currentCall.doCall(_currentCall.getSipAddress(), prm);
        } catch (Exception e) {
            WLog.e(TAG, e);
            _currentCall.deleteCall();
            _currentCall = null;
        }
    }

    /**
     * Whenever _currentCall is set, the finally block clears it, even if there is no pjsua2 call
     * or the hang-up throws. So the slot is free once this returns.
     */
    private void stopCall() {
        WLog.e(TAG, "-------// stopCall...");
        checkThread();
        if (_currentCall == null) {
            return;
        }

        try {
            if (_currentCall == null || _currentCall.getSipCall() == null) {
                return;
            }

            _currentCall.getSipCall().hangUp();
            _currentCall.deleteCall();
        } catch (Exception e) {
            WLog.e(TAG, "Failed to hangUp call: " + e);
        } finally {
            _currentCall = null;
        }
    }

    /**
     * Needs an incoming call that has a pjsua2 call. Any current call is hung up first; the
     * incoming wrapper then moves into _currentCall and is answered with 200 OK.
     */
    private void answerCall() {
        Log.v("xzxz", "-------// SSS ++ answerCall...");
        // Answer incoming call
        if (_incomeCall == null || _incomeCall.getSipCall() == null) {
            Log.v("xzxz", "-------// SSS //////// ERROR //////////// _incomeCall || _incomeCall.getSipCall() is NULL...");
            return;
        }

        if (_currentCall != null) {
            stopCall();
        }

        CallOpParam callOpParam = new CallOpParam();
        callOpParam.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

        try {
            _currentCall = _incomeCall;
            _currentCall.getSipCall().answer(callOpParam);
            _incomeCall = null;
        } catch (Exception e) {
            // The caller is not left ringing: a call that fails to answer is hung up.
            WLog.e(TAG, e);
            stopCall();
            _incomeCall = null;
        }
    }

    public static void showCallActivity(Context context, int startMode) {
        showCallActivity(context, startMode, null);
    }

    /**
     * Starts CallActivity in a new task, reusing the top instance, with the start mode and an
     * optional address; the two-argument form passes null.
     */
    public static void showCallActivity(Context context, int startMode, String data) {
        WLog.d(TAG, "---//thr SSS showCallActivity...   threadId= " + Thread.currentThread().getId() + " sipAddress=" + data);
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("startMode", startMode);
        intent.putExtra("sipAddress", data);
        context.startActivity(intent);
    }

    /**
     * The call the screens show: the current call, else the incoming one; null while it has no
     * pjsua2 call yet.
     */
    private static MyCall shownCall() {
        SwigSipCall shown = _currentCall != null ? _currentCall : _incomeCall;
        return shown != null ? shown.getSipCall() : null;
    }

    /** The handlers of the call screens that exist: the phone's and the watch's. */
    private static Handler[] callScreens() {
        return new Handler[]{CallActivity._handler, WatchCallActivity._handler};
    }

    /**
     * Sends message 100500 to each call-screen handler that exists; screens with a null handler
     * are skipped.
     */
    public static void closeCallActivity() {
        for (Handler handler : callScreens()) {
            Log.e("xzxz", "------// SSS \\\\\\ closeCallActivity -- CallActivity _handler=" + handler);
            if (handler != null) {

                Log.v("xzxz", "------// SSS \\\\\\ closeCallActivity   sendToTarget 100500");
                Message.obtain(handler, 100500, null).sendToTarget();
            } else {
                Log.v("xzxz", "------// SSS \\\\\\ closeCallActivity   handler = null");
            }
        }
    }

    /**
     * Tells the endpoint the IP address changed, using default IpChangeParam settings. It is
     * reached from the IP-change command and from the handler after notifyChangeNetwork. Errors,
     * including a null endpoint, are only printed.
     */
    public void handleNetworkChange() {
        try {
            System.out.println("Network change detected");
            IpChangeParam ipParam = new IpChangeParam();
            _endpoint.handleIpChange(ipParam);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Acts only when the current call has both a video window and a preview. It attaches the
     * remote video to CallActivity's surface, or detaches it with a null window when isVisible is
     * false.
     */
    private void updateInVideoWindow(boolean isVisible) {
        Log.v("xzxz", "-------//SSS updateInVideoWindow");
        if (_currentCall == null || _currentCall.getSipCall() == null
                || _currentCall.getSipCall().vidWin == null || _currentCall.getSipCall().vidPrev == null) {
            return;
        }

        VideoWindowHandle wh = new VideoWindowHandle();
        Log.v("xzxz", "-------//SSS updateInVideoWindow 1");
        if (isVisible) {
            wh.getHandle().setWindow(CallActivity._vidWinSurface);
        } else {
            Log.v("xzxz", "-------//SSS updateInVideoWindow 2");
            wh.getHandle().setWindow(null);
        }

        Log.v("xzxz", "-------//SSS updateInVideoWindow 3");

        try {
            _currentCall.getSipCall().vidWin.setWindow(wh);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Same guard as updateInVideoWindow. It starts the local preview on CallActivity's preview
     * surface, or stops it; errors are only printed.
     */
    public void updatePreviewVideoWindow(boolean isVisible) {
        Log.v("xzxz", "-------//VideoPreviewHandler updatePreviewVideoWindow");
        if (_currentCall == null || _currentCall.getSipCall() == null
                || _currentCall.getSipCall().vidWin == null || _currentCall.getSipCall().vidPrev == null) {
            return;
        }

        Log.v("xzxz", "-------//VideoPreviewHandler currentCall is ok");

        //VideoPreview
        if (isVisible) {
            VideoWindowHandle wh = new VideoWindowHandle();
            wh.getHandle().setWindow(CallActivity._vidPrevSurface);

            VideoPreviewOpParam vpvpp = new VideoPreviewOpParam();
            vpvpp.setWindow(wh);

            try {
                Log.v("xzxz", "-------//VideoPreviewHandler vidPrev.start !!");
                _currentCall.getSipCall().vidPrev.start(vpvpp);
            } catch (Exception e) {
                System.out.println(e);
            }
        } else {
            try {
                Log.v("xzxz", "-------//VideoPreviewHandler vidPrev.start null");
                _currentCall.getSipCall().vidPrev.stop();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Maps the display rotation to an orientation value and sets it on the account's default
     * capture device. Nothing is applied while the endpoint or account is null.
     */
    private void setOrientation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int wmRotation = wm.getDefaultDisplay().getRotation();
        Log.v("xzxz", "-----// SSS Device orientation changed: " + wmRotation);
        // Convert Surface.ROTATION to pjmedia_orient
        int curDeviceOrient = 0;
        switch (wmRotation) {
            case Surface.ROTATION_0:
                curDeviceOrient = 4;
                break;
            case Surface.ROTATION_90:
                curDeviceOrient = 1;
                break;
            case Surface.ROTATION_180:
                curDeviceOrient = 2;
                break;
            case Surface.ROTATION_270:
                curDeviceOrient = 3;
                break;
        }

        if (_endpoint != null && _account != null) {
            try {
                int avCapDev = _account.cfg.getVideoConfig().getDefaultCaptureDevice();
                _endpoint.vidDevManager().setCaptureOrient(avCapDev, curDeviceOrient, true);
                Log.v("xzxz", "----// SSS Device orientation changed: " + wmRotation);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * This callback is called when there is incoming call.
     *
     * @param call The call instance.
     */
    @Override
    public void notifyIncomingCall(MyCall call) {
        // The pjsua2 call arrives in a library callback; here it is only wrapped and stored, and
        // answering happens later on the main thread.
        Log.v("xzxz", "------// SSS -- notifyIncomingCall");

        try {
            CallInfo ci = call.getInfo();
            String r_uri = ci.getRemoteUri();
            // Keeps the text before the first colon and strips "<sip", quotes and spaces. For the
            // remote URI "Door 1" <sip:101@host> that text is "Door 1" <sip, which becomes Door1;
            // a bare <sip:101@host> gives an empty string.
            String[] arr = r_uri.split(":");

            String remoteUri = arr[0].replace("<sip", "");
            remoteUri = remoteUri.replace("\"", "");
            remoteUri = remoteUri.replace(" ", "");
            Log.v("xzxz", "------// SSS -- notifyIncomingCall callSipAddr= " + remoteUri);

            SwigSipCall swigSipCall = new SwigSipCall(call);
            swigSipCall.setSipAddress(remoteUri);
            // When a pending wrapper already exists, only its pjsua2 call is swapped. Its stored
            // address stays the earlier one, while the contact lookup below uses the new text.
            if (_incomeCall == null) {
                _incomeCall = swigSipCall;
            } else {
                _incomeCall.setSipCall(call);
            }
            // The native side answers the caller's contact, packed "sipAddress&login&phone&name".
            _incomeCall.setContactDataPackedInString(NativeFunctions.findCallContact(remoteUri));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted even when parsing threw, so auto-answer still sees the call.
        Message.obtain(_handler, MSG_TYPE.INCOMING_CALL, call).sendToTarget();
    }

    /**
     * Notify application about on-going SIP registration status.
     *
     * @param statusCode The SIP status code of the registration. Status code 200 means
     *                   the operation was successful.
     * @param reason     SIP status phrase (if any)
     * @param expiration The registration expiration interval (or retry interval, if the
     *                   statusCode indicates failure)
     */
    @Override
    public void notifyRegState(int statusCode, String reason, long expiration) {
        Log.v("xzxz", "------// SSS -- notifyRegState");
        String msg_str = "";
        // Built from expiration and status class. For example, 200 with expiration 300 gives
        // "Registration successful", and 403 with expiration 0 and reason "Forbidden" gives
        // "Unregistration failed: Forbidden"; any 2xx code counts as success.
        if (expiration == 0)
            msg_str += "Unregistration";
        else
            msg_str += "Registration";

        if (statusCode / 100 == 2)
            msg_str += " successful";
        else
            msg_str += " failed: " + reason;

        Message.obtain(_handler, MSG_TYPE.REG_STATE, msg_str).sendToTarget();
    }

    /**
     * Notify application when call state has changed.
     *
     * @param call The call instance where the callback was called.
     */
    @Override
    public void notifyCallState(MyCall call) {

        Log.v("xzxz", "------// SSS -- notifyCallState call= " + call);
        // Only the current call passes this check, or the incoming one when there is no current
        // call; events for other calls are dropped. A failing getInfo drops the event silently.
        MyCall shown = shownCall();
        if (call == null || shown == null || call.getId() != shown.getId()) {
            return;
        }

        Log.v("xzxz", "------// SSS -- notifyCallState call.id= " + call.getId());

        CallInfo ci = null;
        try {
            ci = call.getInfo();
            Log.v("xzxz", "------// SSS -- notifyCallState state= " + ci.getState());
        } catch (Exception e) {
        }

        if (ci == null)
            return;

        // The CallInfo read here is posted, so the main thread sees the state as it was at
        // callback time.
        Message.obtain(_handler, MSG_TYPE.CALL_STATE, ci).sendToTarget();
    }

    /**
     * Notify application when media state in the call has changed.
     *
     * @param call The call instance where the callback was called.
     */
    @Override
    public void notifyCallMediaState(MyCall call) {
        Log.v("xzxz", "------// SSS -- notifyCallMediaState");
        // Reapplies camera orientation only for a call with a video window; the media-state
        // message is posted either way.
        if (call.vidWin != null) {
            setOrientation();
        }

        Message.obtain(_handler, MSG_TYPE.CALL_MEDIA_STATE, null).sendToTarget();
    }

    /**
     * This callback is called when buddy's presence state is received or updated.
     *
     * @param buddy The buddy instance where the callback was called.
     */
    @Override
    public void notifyBuddyState(MyBuddy buddy) {
        WLog.d(TAG, "---//thr SSS notifyBuddyState...   threadId= " + Thread.currentThread().getId());
        int msgCode = 0;

        try {
            BuddyInfo bi = buddy.getInfo();

            WLog.d(TAG, "---//check notifyBuddyState bi.getUri= " + bi.getUri());
            WLog.d(TAG, "---//check notifyBuddyState bi.getSubState= " + bi.getSubState());

            // Acts only on an active subscription reporting online for the address of a current
            // call whose isStartCall is true. Then it sends the make-call command and posts 100500
            // instead of 0. Other statuses are only logged, and any exception is printed with the
            // message still sent.
            if (bi.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
                if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
                    WLog.d(TAG, "---//check  sipAddress >>> ++++++++++ ONLINE");

                    if (_currentCall.isStartCall()
                            && _currentCall.getSipAddress().equals(bi.getUri())) {
                        makeCallServiceCommand(_context);
                        msgCode = 100500;
                    }
                } else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
                    WLog.d(TAG, "---//check sipAddress >>> --------- OFFLINE");
                } else {
                    WLog.d(TAG, "---//check sipAddress >>> status XZ \\O_o/");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message.obtain(_handler, MSG_TYPE.BUDDY_STATE, msgCode).sendToTarget();
    }

    @Override
    public void notifyChangeNetwork() {
        Log.v("xzxz", "------// SSS -- notifyChangeNetwork");
        Message.obtain(_handler, MSG_TYPE.CHANGE_NETWORK, null).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Message 0 stops the stack and then kills the whole process.
        if (message.what == 0) {
            Log.v("xzxz", "------// SwigSipService|handleMessage -- stopStack");

            stopStack();
            Runtime.getRuntime().gc();
            android.os.Process.killProcess(android.os.Process.myPid());

        } else if (message.what == MSG_TYPE.CALL_STATE) {
            Log.v("xzxz", "------// SSS|handleMessage -- MSG_TYPE.CALL_STATE");
            final CallInfo ci = (CallInfo) message.obj;

            Log.v("xzxz", "------// SSS|handleMessage -- CALL_STATE start");
            MyCall shown = shownCall();
            // Checked again on the main thread, because the shown call may have changed since the
            // callback posted this.
            if (ci == null || shown == null || ci.getId() != shown.getId()) {

                System.out.println("Call state event received, but call info is invalid");
                return true;
            }

            // Early and every later invite state, including disconnected, cancel the checker. So a
            // call that has started ringing is not ended by the timer.
            if (ci.getState() >= pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                //Stop CallChecker
                stopCallChecker();
            }

            for (Handler handler : callScreens()) {
                if (handler != null) {
                    // Handled at once, on this same main thread, so the screen still sees the call
                    // that is released below.
                    handler.dispatchMessage(Message.obtain(handler, MSG_TYPE.CALL_STATE, ci));
                }
            }

            // Only the current call is released on disconnect, after the screens have handled the
            // message; a disconnected incoming call that was never answered stays in _incomeCall.
            if (_currentCall != null && ci.getId() == _currentCall.getSipCall().getId() && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Call is terminated, release the call object.
                _currentCall.deleteCall();
                _currentCall = null;
            }

            Log.v("xzxz", "------// SSS|handleMessage -- CALL_STATE end");

        } else if (message.what == MSG_TYPE.CALL_MEDIA_STATE) {
            Log.v("xzxz", "------// SSS|handleMessage -- MSG_TYPE.CALL_MEDIA_STATE");

            // Media changes are queued to each screen, unlike call state, which is dispatched at
            // once.
            for (Handler handler : callScreens()) {
                if (handler != null) {
                    Message.obtain(handler, MSG_TYPE.CALL_MEDIA_STATE, null).sendToTarget();
                }
            }

        } else if (message.what == MSG_TYPE.BUDDY_STATE) {
            Log.v("xzxz", "------// SSS|handleMessage -- MSG_TYPE.BUDDY_STATE");
        } else if (message.what == MSG_TYPE.REG_STATE) {
            String msgStr = (String) message.obj;
            Log.v("xzxz", "------// SSS|handleMessage -- MSG_TYPE.REG_STATE= " + msgStr);
            lastRegStatus = msgStr;
        } else if (message.what == MSG_TYPE.INCOMING_CALL) {
            Log.v("xzxz", "-----// SSS|handleMessage -- MSG_TYPE.INCOMING_CALL");
            checkThread();

            //Answer call automatically
            if (_onIncomingCall == ANSWER_CALL) {
                Log.v("xzxz", "------// SSS -- notifyIncomingCall ANSWER_CALL");

                answerCall();
            }
        } else if (message.what == MSG_TYPE.CHANGE_NETWORK) {
            handleNetworkChange();
        } else {
            //MSG_TYPE unrecognized
            return false;
        }

        return true;
    }

    /**
     * pjsua2 expects threads it did not create to be registered before they call into it. This
     * registers the calling thread once, under its Java name, and does nothing without an
     * endpoint. Being static and synchronized, concurrent checks run one at a time, and failures
     * are only logged.
     */
    public static synchronized void checkThread() {
        Log.w("SIP", "------// SSS| checkThread...");
        try {
            if (_endpoint != null && !_endpoint.libIsThreadRegistered()) {
                _endpoint.libRegisterThread(Thread.currentThread().getName());
            }
        } catch (Exception e) {
            Log.w("SIP", "------// SSS|Threading: libRegisterThread failed: " + e.getMessage());
        }
    }

    private void checkCallState() {
    }
}
