/*
 * Drives SIP calls through native PJSIP bindings held by one shared SipUtils instance and a static
 * application context. makeSipCall starts the stack with credentials from PrefHelper and then
 * dials. setCallDetails sets the audio route and the calling flag and, when MainActivity.qt is
 * set, starts a per-second countdown from the native duration. Each tick decrements sipDuration,
 * reports whole minutes to WLServer and ends the call at zero through endSipCall, which reports
 * the time, cancels the ticks, unmutes the mic and stops PJSIP. getSipUtils must run before any
 * static helper that uses context.
 */
package com.lordanex.wokkalokkanew.sip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lordanex.wokkalokkanew.LocalPermissionsChecker;
import com.lordanex.wokkalokkanew.MainActivity;
import com.lordanex.wokkalokkanew.NativeFunctions;
import com.lordanex.wokkalokkanew.PrefHelper;
import com.lordanex.wokkalokkanew.WLServer;
import com.lordanex.wokkalokkanew.WLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.pjsip.pjsua2.service.SwigSipService;

public class SipUtils {
    private static final String LOG_TAG = "SipUtils";
    private static SipUtils inst;
    /**
     * Application context set by getSipUtils; the audio helpers also use it as their lock.
     */
    private static Context context;
    /**
     * Shared by call setup, the countdown ticks and endSipCall; ticks only count down while it is
     * true.
     */
    public static AtomicBoolean calling = new AtomicBoolean(false);
    private Timer countdownTimer;
    /**
     * Bound to the main looper; the Timer threads only post ticks here.
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Remaining call seconds read from NativeFunctions.getSipDuration; it stays null until
     * setCallDetails runs with MainActivity.qt set, and endSipCall reports it only when set.
     */
    public static AtomicInteger sipDuration;
    /**
     * Passed as the "action" extra when restartService starts SipService again.
     */
    public String sipAction;
    /**
     * Port used when a SIP address has no third colon-separated part; 5061 instead selects the TLS
     * key, certificate and CA data.
     */
    public static int sipPortUdp = 5060;
    public static int sipPortTls = 5061;


    static {
        // Runs once when the class initialises; a caught failure is logged and rethrown, so class
        // initialisation fails.
        try {
            System.loadLibrary("native-lib");
            System.loadLibrary("pj");
            System.loadLibrary("pjsua");
        } catch (Exception ex) {
            WLog.e(LOG_TAG, ex);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Creates the single instance on first use and replaces context with the application context
     * on every call, so a passed activity is not kept.
     */
    public static SipUtils getSipUtils(Context contextIn) {
        if (inst == null) {
            inst = new SipUtils();
        }
        context = contextIn.getApplicationContext();

        return inst;
    }

    public native boolean startPjsip(String accIdIn, String accDomainIn, String pasIn, int portIn, String crtIn, String caIn, String keyIn, String keyPasIn);

    public native boolean makeCall(String callNumberIn);

    public native void endCall();

    public native void stopPjsip();


    private static void readFromCache(String servicePath) {
        File file = new File(servicePath);
        // Prints each line of the file to standard output; read errors print a stack trace
        // instead.
        try (BufferedReader reader = new BufferedReader(new FileReader(file), 1024)) {
            String lineTxt;
            while ((lineTxt = reader.readLine()) != null) {
                System.out.println(lineTxt);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when PJSIP starts and makeCall reports success; exceptions from either
     * step are logged and give false.
     */
    public boolean makeSipCall(String sipAddressIn) {
        boolean isPjRun = false;
        try {
            isPjRun = startPjsipService(context, sipAddressIn);
            WLog.d(LOG_TAG, "startPjsip result = " + isPjRun);
        } catch (Exception e) {
            WLog.e(LOG_TAG, "startPjsip exception: " + e);
        }

        if (isPjRun) {
            try {
                boolean result = makeCall(sipAddressIn);
                WLog.d(LOG_TAG, "makeSipCall sipAddress=" + sipAddressIn + " result = " + result);
                return result;
            } catch (Exception e) {
                WLog.e(LOG_TAG, "Make call exception: " + e);
                return false;
            }
        }

        return false;
    }

    public void restartService() {
        stopService();
        // The restart is posted 3000 ms later on the main thread while stopService's background
        // shutdown runs, and it is skipped if location or SIP permission is missing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!LocalPermissionsChecker.isLocationPermissionGranted(context) ||
                        !LocalPermissionsChecker.isSipPermissionGranted(context)) {
                    return;
                }
                Intent intent = new Intent(context, SipService.class);
                intent.putExtra("action", sipAction);
                startSipService(context, intent);
            }
        }, 3000);

    }

    public static void startSipService(Context context) {
        Intent intent = new Intent(SipUtils.context, SipService.class);
        startSipService(context, intent);
    }

    private static void startSipService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Mutes or unmutes the mic, turns the speaker off and stores the calling flag; with
     * MainActivity.qt it also pushes the flag to the native side and starts the countdown only for
     * an active call.
     */
    public void setCallDetails(boolean isMicOnIn, boolean isSipConfIn) {
        setMic(isMicOnIn);
        setSpeakerMode(false);
        calling.getAndSet(isSipConfIn);
        if (MainActivity.qt) {
            NativeFunctions.setSipCalling(isSipConfIn);
            sipDuration = new AtomicInteger(NativeFunctions.getSipDuration());
            if (calling.get()) {
                startCountdownTimer();
            }
        }

        calling.getAndSet(isSipConfIn);
    }

    public static void endSipCall(Context context) {
        boolean isCall = false;
        // Whether a call was active is captured before the flag is cleared.
        if (calling.get()) {
            isCall = true;
        }
        calling.getAndSet(false);
        if (MainActivity.qt) {
            NativeFunctions.setSipCalling(calling.get());
        }

        // The report runs on a new thread so sendSipDuration stays off the caller's thread.
        if (sipDuration != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WLServer.sendSipDuration(sipDuration.get());
                }
            }).start();
        }


        SipUtils sipUtils = getSipUtils(context);
        // The duration is reported above: the countdown ends here, so no tick reports it again.
        if (sipUtils.countdownTimer != null) sipUtils.countdownTimer.cancel();
        sipUtils.countdownHandler.removeCallbacks(sipUtils.processSipDuration);
        // Unmutes the mic that setCallDetails may have muted.
        setMic(true);
        if (isCall) {
            sipUtils.endCall();
            sipUtils.stopPjsip();
        } else {
            sipUtils.endCall();
            sipUtils.stopPjsip();
        }

    }

    public static boolean startPjsipService(Context contextIn, String sipAddressIn) {
        String sipName = PrefHelper.Companion.getSipName();
        String sipDomen = PrefHelper.Companion.getSipDomain();
        String pjsipPas = PrefHelper.Companion.getSipPass();
        String tlsPas = PrefHelper.Companion.getTlsPass();
        // E.g. "sip:100:5061" splits into three parts, so port 5061 and the TLS data are loaded;
        // "sip:100" has two, giving port 5060 and null TLS data. A non-numeric port throws, which
        // makeSipCall catches.
        String splitAddress[] = sipAddressIn.split(":");
        // Only the host part of the stored domain is used, e.g. "host:5060" gives "host".
        String delimFull[] = sipDomen != null ? sipDomen.split(":") : new String[]{};
        String sipDomain = delimFull[0];
        String crtData = null;
        String caData = null;
        String keyData = null;
        int port = splitAddress.length > 2 ? Integer.parseInt(splitAddress[2].trim()) : sipPortUdp;
        if (port == sipPortTls) {
            keyData = PrefHelper.Companion.getTlsKey();
            crtData = PrefHelper.Companion.getTlsCrt();
            caData = PrefHelper.Companion.getTlsCa();
        }
        SipUtils sipUtils = getSipUtils(context);
        boolean result = sipUtils.startPjsip(sipName, sipDomain, pjsipPas, port, crtData, caData, keyData, tlsPas);
        WLog.d(LOG_TAG, "startPjsipService result = " + result);
        return result;
    }


    private static void setSpeakerMode(boolean isSpeaker) {
        // Locks on the shared application context so these audio helpers don't interleave their
        // changes.
        synchronized (context) {
            AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            aManager.setSpeakerphoneOn(isSpeaker);
        }
    }

    private static void setMic(boolean isMicOn) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        synchronized (context) {
            audioManager.setMicrophoneMute(!isMicOn);
            WLog.d(LOG_TAG, "audioManager.isMicrophoneMute()=" + audioManager.isMicrophoneMute());
        }
    }


    private static boolean isMicrophoneMute() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        synchronized (context) {
            return audioManager.isMicrophoneMute();
        }
    }


    /**
     * Schedules count + 1 one-shot tasks at 0, 1, ..., count seconds; e.g. 120 gives 121 tasks.
     * Each tick runs processSipDuration on the main thread. An earlier call's countdown ends first.
     */
    private void startCountdownTimer() {
        if (countdownTimer != null) countdownTimer.cancel();
        int count = sipDuration.get();
        WLog.d(LOG_TAG, "sipDuration = " + sipDuration.get());
        countdownTimer = new Timer();
        for (int i = 0; i <= count; i++) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // post a runnable to the handler
                    countdownHandler.post(processSipDuration);
                }
            };
            // The delay is computed as a long so that large counts don't overflow int
            // milliseconds.
            countdownTimer.schedule(timerTask, ((long) i) * 1000);
        }

    }

    /**
     * Each tick takes one second off the counter, so the tick at 0 s already decrements it. At 0
     * or below the call ends; every full minute the remaining time is reported. Once calling is
     * false, the time is reported and the pending ticks are cancelled.
     */
    private final Runnable processSipDuration = new Runnable() {

        @Override
        public void run() {
            if (calling.get()) {
                if (MainActivity.qt) {
                    // E.g. from 61 the first tick gives 60, a whole minute, so it is reported, and
                    // the 61st tick, at 60 s, reaches 0 and ends the call.
                    NativeFunctions.setSipDuration(sipDuration.decrementAndGet());
                    int duration = sipDuration.get();
                    if (duration <= 0) {
                        NativeFunctions.setSipCalling(calling.get());
                        endSipCall(context);
                    } else if (duration % 60 == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WLServer.sendSipDuration(sipDuration.get());
                            }
                        }).start();
                    }
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WLServer.sendSipDuration(sipDuration.get());
                    }
                }).start();
                countdownTimer.cancel();
            }

        }
    };


    public static void saveSipAuth(String sipNameIn, String sipPasIn, String sipDomenIn, String tslPasIn, String tlsKeyIn, boolean isServerDebugIn) {
        // The save is skipped only when every value is unchanged.
        if (sipNameIn.equals(PrefHelper.Companion.getSipName()) &&
                sipDomenIn.equals(PrefHelper.Companion.getSipDomain()) &&
                sipPasIn.equals(PrefHelper.Companion.getSipPass()) &&
                tslPasIn.equals(PrefHelper.Companion.getTlsPass()) &&
                tlsKeyIn.equals(PrefHelper.Companion.getTlsKey()) &&
                (isServerDebugIn ? 1 : 0) == PrefHelper.Companion.getIsServerDebug()) {
            return;
        }
        PrefHelper.Companion.setSipName(sipNameIn);
        PrefHelper.Companion.setSipDomain(sipDomenIn);
        PrefHelper.Companion.setSipPass(sipPasIn);
        PrefHelper.Companion.setTlsPass(tslPasIn);
        PrefHelper.Companion.setTlsKey(tlsKeyIn);
        // The debug flag is stored as 1 or 0, matching the comparison above.
        int iServer = isServerDebugIn ? 1 : 0;
        PrefHelper.Companion.setIsServerDebug(iServer);
        WLog.d(LOG_TAG, "Sip data was saved: " + sipNameIn + " " + sipDomenIn);
    }

    public void stopService() {
        // Runs the native end and stop on a new thread so the caller doesn't wait; fullStopService
        // does the same on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SipUtils sipUtils = getSipUtils(context);
                sipUtils.endCall();
                sipUtils.stopPjsip();
            }
        }).start();

    }

    public void fullStopService() {
        endCall();
        stopPjsip();
    }

    public static void makeSwigSipCall(Context context, String fullSipAddress, String phone, String account, String alert, boolean scroll) {
        if (context != null) {
            SipUtils sipUtils = SipUtils.getSipUtils(context);
            // Any PJSIP call is ended and its stack stopped before the Swig service takes over.
            SipUtils.endSipCall(context);
            sipUtils.stopService();
            String sipAddress = fullSipAddress;
            if (sipAddress != null && !sipAddress.isEmpty()) {
                // Forces port 5060, e.g. "sip:100@host:5061" becomes "sip:100@host:5060".
                sipAddress = sipAddress.replace(":5061", ":5060");
            }
            // Without an address there is no one to call.
            if (sipAddress == null) return;
            String stSparseArray[] = sipAddress.split(":");
            // The port is the last colon-separated part, "5060" in that example; an address
            // without colons yields the whole string.
            String port = stSparseArray[stSparseArray.length - 1];
            WLog.d(LOG_TAG, "makeSwigSipCall sipAddress= " + sipAddress + " phone= " + phone + " login= " + account + " name= " + alert + " port= " + port);
            // Stores the call data, then opens the call screen in outgoing mode.
            SwigSipService.loadCallData(sipAddress, phone, account, alert, port);
            SwigSipService.showCallActivity(context, SwigSipService.START_MODE_CALL_OUT);
        }
    }

}
