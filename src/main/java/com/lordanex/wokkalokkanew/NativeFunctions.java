/*
 * Declares static native methods through which Java code hands events and data to native code:
 * SMS, GPS, beacons, BLE devices, SIP calls, purchases, notifications and lifecycle changes. Each
 * call binds at run time to a native implementation. Calling one before the library that provides
 * it is loaded throws UnsatisfiedLinkError. Callers shown here, InnerEvent and WLApplication, call
 * these only when MainActivity.qt is set.
 */
package com.lordanex.wokkalokkanew;

public class NativeFunctions {
    public static native void registrateWithToken(String token, String login);
    public static native void onReceiveSMS(String sms);
    public static native void onReceiveQ50ID(String id);
    public static native void onPhotoSelect(String path);
    public static native void needRestart(boolean restart);
    public static native void onPointReceived(String msg);
    public static native void setGpsStatus(String result, int cnt);
    public static native void pushGpsStatus(boolean enabled);
    public static native void onChangeChargeStatus(boolean charging);
    public static native void showWatchConnDialog(int operation);
    public static native void setKeyboardHeight(int height);

    public static native void onBeaconDetected(String uid, String name, int type, int major, double lat);
    public static native void onBeaconStatus(String uid, boolean avlbl);
    public static native void onBeaconDistance(String uid, double distance);

    public static native void onBleAccepted(String data);
    public static native void onBleLost(String data);
    public static native void onBleBatteryLevel(String data, int value);
    public static native void onBleConnected(String data);
    public static native void onBleDisconnected(String data);
    public static native void onBleFound(String data);

    public static native void onResumeActivity();
    public static native void onCreate();

    public static native void onResume();
    public static native void onDestroy();
    public static native void onLowMemory();

    public static native void activateURL(String url);
    public static native void showBleWarning(String data, int val);
    public static native void sendMapPoint();

    public static native void smsPermissionsWereGranted();
    public static native void successfulSmsSending();
    public static native void unsuccessfulSmsSending();
    public static native void registerFirebaseToken(String token);
    public static native void sendStopSipCall(String data);
    public static native void onNewVersion(String version);
    public static native void stopSipListeningForm();

    public static native void onJavaException(String info);
    /**
     * InnerEvent passes a JSON text of the form {"items":[event]}.
     */
    public static native void processInternalEvent(String obj);
    /**
     * InnerEvent calls this for events raised in the foreground, with a null subTitle and notifId
     * "0".
     */
    public static native void onNotification(String title, String subTitle, String msg, String notifId);

    public static native void dialContact(String data);
    /**
     * These four return values from native code to the Java caller, which blocks until the native
     * call finishes.
     */
    public static native String getObjectName(String data);
    public static native String findCallContact(String data);
    public static native int getSipDuration();
    public static native boolean readyForIncoming();
    public static native void showForm(String params, String data);
    public static native void setSipDuration(int duration);
    public static native void evaluatePermissionRequest(boolean result, String data);
    public static native void applyPurchasingData(String data, boolean result);
    public static native void setSipCalling(boolean isCalling);       // Report call state
    public static native void onSyncSubscription(String data);
    public static native void initFgr();
    public static native void initBgr();
}
