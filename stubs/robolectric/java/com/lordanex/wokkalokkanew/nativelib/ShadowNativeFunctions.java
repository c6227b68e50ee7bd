// Stand-in for the Qt/QML native library behind NativeFunctions (a host not rebuilt here): a
// Robolectric shadow that records each call with its arguments, in order, for a launcher or a test
// to read, and answers the four calls that return a value with what the caller playing the native
// side has set.
package com.lordanex.wokkalokkanew.nativelib;

import com.lordanex.wokkalokkanew.NativeFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The calls and the four answers are static, so they carry over from one test to the next until
 * reset() clears them back to false, zero and null. Each entry reads as the method name with its
 * arguments in parentheses, so setGpsStatus("ok", 3) is kept as "setGpsStatus(ok, 3)" and
 * onCreate() as "onCreate()".
 */
@Implements(NativeFunctions.class)
public class ShadowNativeFunctions {
    /** Each call as name(arg, arg, ...), in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static boolean readyForIncoming;
    public static int sipDuration;
    public static String objectName;
    public static String callContact;

    static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args).replaceFirst("^\\[", "(").replaceFirst("]$", ")");
        calls.add(call);
    }

    /** Forgets the calls and the answers. */
    public static void reset() {
        calls.clear();
        readyForIncoming = false;
        sipDuration = 0;
        objectName = null;
        callContact = null;
    }

    @Implementation
    protected static void registrateWithToken(String token, String login) {
        record("registrateWithToken", token, login);
    }

    @Implementation
    protected static void onReceiveSMS(String sms) {
        record("onReceiveSMS", sms);
    }

    @Implementation
    protected static void onReceiveQ50ID(String id) {
        record("onReceiveQ50ID", id);
    }

    @Implementation
    protected static void onPhotoSelect(String path) {
        record("onPhotoSelect", path);
    }

    @Implementation
    protected static void needRestart(boolean restart) {
        record("needRestart", restart);
    }

    @Implementation
    protected static void onPointReceived(String msg) {
        record("onPointReceived", msg);
    }

    @Implementation
    protected static void setGpsStatus(String result, int cnt) {
        record("setGpsStatus", result, cnt);
    }

    @Implementation
    protected static void pushGpsStatus(boolean enabled) {
        record("pushGpsStatus", enabled);
    }

    @Implementation
    protected static void onChangeChargeStatus(boolean charging) {
        record("onChangeChargeStatus", charging);
    }

    @Implementation
    protected static void showWatchConnDialog(int operation) {
        record("showWatchConnDialog", operation);
    }

    @Implementation
    protected static void setKeyboardHeight(int height) {
        record("setKeyboardHeight", height);
    }

    @Implementation
    protected static void onBeaconDetected(String uid, String name, int type, int major, double lat) {
        record("onBeaconDetected", uid, name, type, major, lat);
    }

    @Implementation
    protected static void onBeaconStatus(String uid, boolean avlbl) {
        record("onBeaconStatus", uid, avlbl);
    }

    @Implementation
    protected static void onBeaconDistance(String uid, double distance) {
        record("onBeaconDistance", uid, distance);
    }

    @Implementation
    protected static void onBleAccepted(String data) {
        record("onBleAccepted", data);
    }

    @Implementation
    protected static void onBleLost(String data) {
        record("onBleLost", data);
    }

    @Implementation
    protected static void onBleBatteryLevel(String data, int value) {
        record("onBleBatteryLevel", data, value);
    }

    @Implementation
    protected static void onBleConnected(String data) {
        record("onBleConnected", data);
    }

    @Implementation
    protected static void onBleDisconnected(String data) {
        record("onBleDisconnected", data);
    }

    @Implementation
    protected static void onBleFound(String data) {
        record("onBleFound", data);
    }

    @Implementation
    protected static void onResumeActivity() {
        record("onResumeActivity");
    }

    @Implementation
    protected static void onCreate() {
        record("onCreate");
    }

    @Implementation
    protected static void onResume() {
        record("onResume");
    }

    @Implementation
    protected static void onDestroy() {
        record("onDestroy");
    }

    @Implementation
    protected static void onLowMemory() {
        record("onLowMemory");
    }

    @Implementation
    protected static void activateURL(String url) {
        record("activateURL", url);
    }

    @Implementation
    protected static void showBleWarning(String data, int val) {
        record("showBleWarning", data, val);
    }

    @Implementation
    protected static void sendMapPoint() {
        record("sendMapPoint");
    }

    @Implementation
    protected static void smsPermissionsWereGranted() {
        record("smsPermissionsWereGranted");
    }

    @Implementation
    protected static void successfulSmsSending() {
        record("successfulSmsSending");
    }

    @Implementation
    protected static void unsuccessfulSmsSending() {
        record("unsuccessfulSmsSending");
    }

    @Implementation
    protected static void registerFirebaseToken(String token) {
        record("registerFirebaseToken", token);
    }

    @Implementation
    protected static void sendStopSipCall(String data) {
        record("sendStopSipCall", data);
    }

    @Implementation
    protected static void onNewVersion(String version) {
        record("onNewVersion", version);
    }

    @Implementation
    protected static void stopSipListeningForm() {
        record("stopSipListeningForm");
    }

    @Implementation
    protected static void onJavaException(String info) {
        record("onJavaException", info);
    }

    @Implementation
    protected static void processInternalEvent(String obj) {
        record("processInternalEvent", obj);
    }

    @Implementation
    protected static void onNotification(String title, String subTitle, String msg, String notifId) {
        record("onNotification", title, subTitle, msg, notifId);
    }

    @Implementation
    protected static void dialContact(String data) {
        record("dialContact", data);
    }

    @Implementation
    protected static String getObjectName(String data) {
        record("getObjectName", data);
        return objectName;
    }

    @Implementation
    protected static String findCallContact(String data) {
        record("findCallContact", data);
        return callContact;
    }

    @Implementation
    protected static int getSipDuration() {
        record("getSipDuration");
        return sipDuration;
    }

    @Implementation
    protected static boolean readyForIncoming() {
        record("readyForIncoming");
        return readyForIncoming;
    }

    @Implementation
    protected static void showForm(String params, String data) {
        record("showForm", params, data);
    }

    @Implementation
    protected static void setSipDuration(int duration) {
        record("setSipDuration", duration);
    }

    @Implementation
    protected static void evaluatePermissionRequest(boolean result, String data) {
        record("evaluatePermissionRequest", result, data);
    }

    @Implementation
    protected static void applyPurchasingData(String data, boolean result) {
        record("applyPurchasingData", data, result);
    }

    @Implementation
    protected static void setSipCalling(boolean isCalling) {
        record("setSipCalling", isCalling);
    }

    @Implementation
    protected static void onSyncSubscription(String data) {
        record("onSyncSubscription", data);
    }

    @Implementation
    protected static void initFgr() {
        record("initFgr");
    }

    @Implementation
    protected static void initBgr() {
        record("initBgr");
    }
}
