/*
 * Broadcast receiver that passes network connectivity changes to WLServer, forwarding only actual
 * changes of state.
 */
package com.lordanex.wokkalokkanew;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProvidersReceiver extends BroadcastReceiver {
    final String LOG_TAG = "WLProvidersReceiver";
    /**
     * Per-instance memory of the last reported state. connectInit is false until the first
     * broadcast, so the first one is always passed on.
     */
    boolean connectInit = false;
    boolean connectStatus = false;

    public ProvidersReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                boolean connected = WLServer.hasNetwork(context);
                if (connectInit && connectStatus == connected) {
                    return;
                }
                connectInit = true;
                connectStatus = connected;
                WLog.i(LOG_TAG, "Connection " + connected);
                WLServer.onNetworkChanged(connected);
            }
        }
        catch (Exception e){
            // Any failure, including a null action, is logged and the broadcast is dropped.
            WLog.e(LOG_TAG, e);
        }
    }

    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true as soon as a running service has the given class's name, false when none
        // does.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
