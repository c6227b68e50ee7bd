/*
 * A foreground service that turns start intents into outgoing SIP calls. onCreate pins it to the
 * foreground with a silent notification. Each onStartCommand reads a "|"-separated "action" extra
 * and may store the last two fields as SIP credentials in PrefHelper. It then hands the action to
 * the shared SipUtils instance and dials field 1.
 */
package com.lordanex.wokkalokkanew.sip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.lordanex.wokkalokkanew.PrefHelper
import com.lordanex.wokkalokkanew.R
import com.lordanex.wokkalokkanew.WLog

class SipService : Service() {

    companion object {
        var LOG_TAG = "SipService"
    }

    override fun onCreate() {
        // This runs before any onStartCommand, so the service is already in the foreground when
        // the first call is placed; the notification id is fixed at 2.
        startForeground(2, getNotification())
        resources.assets
        WLog.i(LOG_TAG, "start Foreground")
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun getNotification(): Notification {
        // Below API 26 no channel is created, and an empty id is passed to the builder.
        var channelId = if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel(
                "wl_channel_id_02",
                "SIP Background Service"
            )
        } else ""

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setAutoCancel(false)
            .setOngoing(true)
            .build()
        return notification
    }

    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // With IMPORTANCE_NONE the system does not show this channel's notifications, so the
        // service stays in the foreground without a visible alert.
        val chan = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)


        return channelId
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        WLog.i(LOG_TAG, "onStartCommand")
        val action: String
        // A null intent, as delivered on a sticky restart, or one without the extra is ignored,
        // and the method still returns START_STICKY.
        if (intent != null && intent.hasExtra("action")) {
            action = intent.getStringExtra("action")!!
            // For example, "x|101|bob|pw" gives 4 fields: "bob" and "pw" are stored and "101" is
            // dialed. "x|101|y" dials without storing credentials, and "x|101" does nothing.
            val row = action.split("|")
            // Only the field count: the action may carry the SIP password.
            WLog.i(LOG_TAG, "onStartCommand SipCall " + row.size)
            if (row.size > 2) {
                if (row.size > 3) {
                    // The credentials are taken from the end, so with 5 fields the field at index
                    // 2 is neither stored nor dialed.
                    val sipName = row[row.size - 2]
                    val sipPass = row[row.size - 1]
                    PrefHelper.setSipName(sipName)
                    PrefHelper.setSipPass(sipPass)
                    WLog.d(
                        LOG_TAG,
                        " startSipListening set my sipData from push sipName=$sipName"
                    )
                }
                val sipUtils = SipUtils.getSipUtils(applicationContext)
                WLog.i(LOG_TAG, "getSipUtils ")
                sipUtils.sipAction = action
                val videoPhone = row[1]
                WLog.i(LOG_TAG, "make SipCall $videoPhone")
                var result = false

                result = sipUtils.makeSipCall(videoPhone)
                // On failure, retry up to two more times, 3 seconds apart, off the main thread
                if (!result) {
                    // The third attempt is scheduled only inside the second attempt's thread after
                    // it fails. The attempts therefore fall at about 0, 3 and 6 seconds, plus the
                    // time each call takes.
                    android.os.Handler(Looper.getMainLooper()).postDelayed(Runnable() {
                        Thread(Runnable {
                            WLog.i(LOG_TAG, "make SipCall in 3 sec")
                            result = sipUtils.makeSipCall(videoPhone)
                            if (!result) {
                                android.os.Handler(Looper.getMainLooper()).postDelayed(Runnable() {
                                    Thread(Runnable {
                                        WLog.i(LOG_TAG, "make SipCall in 6 sec")
                                        result = sipUtils.makeSipCall(videoPhone)
                                    }).start()
                                }, 3000)
                            }
                        }).start()
                    }, 3000)
                }

            }
        }

        // START_STICKY makes the system recreate the service after it is killed.
        return START_STICKY
    }


    /**
     * Removing the task only logs, and the service keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        WLog.d(LOG_TAG, "SIP SERVICE TASK REMOVED")

    }

    override fun onDestroy() {
        WLog.d(LOG_TAG, "SIP SERVICE STOP")

    }
}
