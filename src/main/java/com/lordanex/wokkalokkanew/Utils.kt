/*
 * Small helpers that the rest of the app calls through the companion object. They check the store
 * version, connectivity and GPS, read phone contacts, save the login, report system bar and screen
 * sizes, return battery values from PrefHelper, record crashes and send the GPS status. The Utils
 * object holds no state. Several helpers read MainActivity.inst, so the activity must exist before
 * they are called.
 */
package com.lordanex.wokkalokkanew

import android.content.Context
import android.location.LocationManager
import android.provider.ContactsContract
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lordanex.wokkalokkanew.location.LocationUtils

class Utils private constructor() {

    /**
     * Asks the store for the published version off the main thread; a version newer than this
     * build's goes to the native side.
     */
    fun getPlayVersion(context: Context) {
        // The version request runs on its own thread, so the caller returns at once and
        // NativeFunctions.onNewVersion is called from that thread rather than the main one.
        Thread {
            val version = WLServer.requestVersion()
            WLog.d(LOG_TAG, "play version = $version, build version = ${BuildConfig.VERSION_NAME}")
            // A null version tells the native side nothing.
            if (version != null && isNewer(version, BuildConfig.VERSION_NAME)) {
                NativeFunctions.onNewVersion(version)
            }
        }.start()
    }

    companion object {
        private const val LOG_TAG = "Utils"
        private val instance = Utils()

        /**
         * The context is not used, and every call returns the one instance created with the class.
         */
        fun getInstance(context: Context): Utils = instance

        /** Compares dotted numbers part by part: "2.10.0" is newer than "2.9.9". */
        private fun isNewer(version: String, current: String): Boolean {
            // The return inside map leaves isNewer itself because map is inline, so one
            // non-numeric part in the store version makes the answer false. A non-numeric part in
            // the build version counts as 0 instead.
            val a = version.split(".").map { it.toIntOrNull() ?: return false }
            val b = current.split(".").map { it.toIntOrNull() ?: 0 }
            // Missing trailing parts count as 0, so "2.1" against "2.1.0" ties and gives false.
            // For example, "2.10.0" against "2.9.9" gives [2,10,0] and [2,9,9]; part 0 ties, and
            // part 1 has 10 > 9, so the result is true.
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }

        fun getConnectionStatus(context: Context): Boolean = WLServer.hasNetwork(context)

        fun isGlobalGpsEnabled(context: Context): Boolean {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean =
            MainActivity.isServiceRunning(serviceClass, context)

        /** The phone's contacts, each number as its own contact; empty without the permission. */
        fun readContactsFromPhone(): Array<Contact> {
            val contacts = ArrayList<Contact>()
            try {
                // The phone-number table has one row per number, so a person with two numbers
                // yields two Contact objects. use closes the cursor even if reading throws.
                MainActivity.inst.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                    null, null, null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val contact = Contact(c.getString(0), c.getString(1))
                        contact.phone = c.getString(1)
                        contacts.add(contact)
                    }
                }
            } catch (e: SecurityException) {
                // Without the contacts permission the query throws SecurityException; the error is
                // logged and the list read so far is returned.
                WLog.e(LOG_TAG, e)
            }
            return contacts.toTypedArray()
        }

        /** Stores the login and password that WLServer signs in with again. */
        fun saveAuth(context: Context, login: String, password: String) {
            PrefHelper.setLogin(login)
            PrefHelper.setPassword(password)
        }

        private fun systemDimen(name: String): Int {
            val resources = MainActivity.inst.resources
            // getIdentifier returns 0 when the platform has no dimension of that name, and the
            // height is then reported as 0.
            val id = resources.getIdentifier(name, "dimen", "android")
            return if (id > 0) resources.getDimensionPixelSize(id) else 0
        }

        fun getStatusBarHeight(): Int = systemDimen("status_bar_height")

        fun getNavigationBarHeight(): Int = systemDimen("navigation_bar_height")

        fun getScreenHeight(): Int = MainActivity.inst.resources.displayMetrics.heightPixels

        fun getScreenWidth(): Int = MainActivity.inst.resources.displayMetrics.widthPixels

        fun getBatteryCharging(): Boolean = PrefHelper.batteryCharging

        fun getBatteryLevel(): Int = PrefHelper.getBattery().toInt()

        fun firebaseCrashlyticsLog(ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

        /** Sends the GPS status to the server through the tracking GEOService. */
        fun sendGpsStatus(context: Context) {
            // getInstance creates the holder and its GEOService on first use if nothing has
            // created them yet.
            LocationUtils.getInstance(context).geoService.sendGpsStatus()
        }
    }
}
