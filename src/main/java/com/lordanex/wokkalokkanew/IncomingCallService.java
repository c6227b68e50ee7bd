/*
 * Handles queued incoming-call work items on a background thread, one at a time, reading the
 * caller's address from each intent. ready() brings MainActivity up if qt is not set. It then
 * reports the caller as busy unless qt is set and native code is ready for a call.
 */
package com.lordanex.wokkalokkanew;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class IncomingCallService extends JobIntentService {

    /**
     * enqueueWork has to use the same job id for this class every time.
     */
    public static final int JOB_ID = 1;
    /**
     * Overwritten by each work item, so it always holds the caller of the item being handled.
     */
    private String callerAddress;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, IncomingCallService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        WLog.d("onHandleIntent", "intentIncomingCallService onHandleIntent ");
        this.callerAddress = intent.getStringExtra("callerAddress");
        WLog.d("onHandleIntent", "intentIncomingCallService onHandleIntent " + this.callerAddress);
        boolean isReady = ready();
        if (isReady) answerCall();
    }

    private void answerCall() {
        if (callerAddress != null) {
            boolean qt = MainActivity.qt;
        }
    }

    public boolean ready() {
        // Launching MainActivity does not change this call's outcome. qt is read again below, so
        // while it is still unset the caller is reported busy.
        if (!MainActivity.qt) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
        }
        if (!MainActivity.qt || !NativeFunctions.readyForIncoming()) {
            callBusy();
            return false;
        }
        return true;
    }

    private void callBusy() {
        new Thread(new Runnable() {
            public void run() {
                // Runs on its own thread with the address read at the time it runs, which is the
                // current work item's.
                WLServer.request("/chat/callbusy?to=" + callerAddress);
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WLog.d("onStartCommand", "service started " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        WLog.d("onStartCommand", "service destroyed ");
        super.onDestroy();

    }
}
