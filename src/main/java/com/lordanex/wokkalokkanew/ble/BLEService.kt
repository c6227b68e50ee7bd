/*
 * A started, unbound service that puts itself in the foreground as soon as it is created and
 * records the app-foreground flag that each start intent carries. BLEServiceApi starts it with
 * that flag and stops it.
 */
package com.lordanex.wokkalokkanew.ble

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lordanex.wokkalokkanew.R
import com.lordanex.wokkalokkanew.WLFirebaseMessagingService

/**
 * The foreground BLE service. It keeps the foreground flag it is sent.
 */
class BLEService : Service() {

    var isForeground = false
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // This call is needed because BLEServiceApi starts the service with
        // startForegroundService. Id 4 differs from the two ids WLFirebaseMessagingService posts
        // under, and the null content intent means tapping the notification opens nothing.
        startForeground(4, WLFirebaseMessagingService.getNotification(
            getString(R.string.notification_title), getString(R.string.notification_text),
            null, this, false, false))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without the extra, or a null intent such as a sticky restart can deliver, leaves
        // the flag as it was.
        if (intent != null && intent.hasExtra(BLEItem.APP_FOREGROUND.item)) {
            isForeground = intent.getBooleanExtra(BLEItem.APP_FOREGROUND.item, false)
        }
        return START_STICKY
    }
}
