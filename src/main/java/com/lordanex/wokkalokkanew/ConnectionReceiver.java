/*
 * Logs the device's connection status each time a broadcast arrives and takes no other action on
 * it.
 */
package com.lordanex.wokkalokkanew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WLog.d("ConnectionReceiver", "isConnected=" + Utils.Companion.getConnectionStatus(context));
    }

}
