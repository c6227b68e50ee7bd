/*
 * Runs a foreground Qt service that keeps location updates going through the LocationUtils
 * singleton. onCreate shows an ongoing minimum-priority notification, applies the saved tracking
 * mode and starts updates. After that, onStartCommand either asks for the last location or
 * restarts updates when a different interval arrives, and onDestroy stops them. Binding returns a
 * binder that exposes this instance and stores any Messenger found under MESSENGER in the intent
 * extras. The shared trackInterval on LocationUtils' companion is both the default for the
 * incoming extra and the value it is compared against.
 */
package com.lordanex.wokkalokkanew.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Messenger

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.lordanex.wokkalokkanew.PrefHelper
import com.lordanex.wokkalokkanew.R
import com.lordanex.wokkalokkanew.WLog
import com.lordanex.wokkalokkanew.ble.BLEItem

import org.qtproject.qt5.android.bindings.QtService

class LocationService: QtService() {

    /**
     * Every onBind call returns this same binder, so all clients share one binder.
     */
    private val mBinder: IBinder = LocationBinder()

    inner class LocationBinder : Binder() {
        val service: LocationService
            get() = this@LocationService
    }

    /**
     * Set only in onBind, and only when the binding intent has extras; otherwise it stays null.
     */
    private var outMessenger: Messenger? = null

    companion object {
        private var LOG_TAG = "LocationService"
    }

    override fun onBind(intent: Intent?): IBinder? {
        val extras = intent?.extras
        if( extras != null ) {
            outMessenger = extras["MESSENGER"] as Messenger?
        }
        return mBinder
    }

    override fun onCreate() {
        // Goes to the foreground with notification id 2 before any location work starts.
        startForeground(2, notification)
        val locationUtils = LocationUtils.getInstance(this)
        // The helper read the mode once, when it was built; it gets the saved one first.
        locationUtils.geoService.setTrackingMode(PrefHelper.getMode())
        locationUtils.requestLocationUpdates()
    }

    private
    /**
     * This is rebuilt on every read. On API 26 and up it registers the channel first; older
     * devices have no channels, so the empty id goes unused.
     */
    val notification: Notification get() {
        val NOTIFICATION_CHANNEL_ID = "wl_channel_id_02"
        var channelId = ""
        if (Build.VERSION.SDK_INT >= 26) {
            channelId = createNotificationChannel(NOTIFICATION_CHANNEL_ID, "Location Background Service")
        }
        return NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setAutoCancel(false)
            .setOngoing(true)
            .build()
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Example: an intent with no action extra gives rq 0, which matches LAST_LOCATION_REQUEST, so
     * the interval branch runs only when rq is nonzero and ti differs from the stored interval.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        WLog.i(LOG_TAG, "onStartCommand")
        // A START_STICKY restart delivers a null intent, and the service then stops itself.
        if( intent == null )
            stopSelf()
        else {
            val rq = intent.getIntExtra(BLEItem.ACTION_AFTER_START.item, 0)
            // This falls back to the current interval, so a missing extra counts as no change.
            val ti = intent.getLongExtra(
                LocationItem.TRACK_INTERVAL.item,
                LocationUtils.Companion.trackInterval
            )
            if (rq == LocationAction.LAST_LOCATION_REQUEST.act) {
                LocationUtils.Companion.getInstance(this).requestLastLocation()
            } else if (ti != LocationUtils.Companion.trackInterval) {
                // Restart location updates with the new tracking interval
                LocationUtils.Companion.trackInterval = ti
                // Old updates are removed before the request is made again.
                LocationUtils.Companion.getInstance(this).removeLocationUpdates()
                LocationUtils.Companion.getInstance(this).requestLocationUpdates()
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which leads to the
        // null-intent case above.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        WLog.d(LOG_TAG, "TASK REMOVED")
    }

    override fun onDestroy() {
        // Stops updates on the same singleton that onCreate started them on.
        LocationUtils.Companion.getInstance(this).removeLocationUpdates()
        WLog.d(LOG_TAG, "SERVICE STOP")
    }
}
