/*
 * Holds one GEOService per process, built from the application context, and passes requests to
 * start updates, get the last fix and stop updates straight to it.
 */
package com.lordanex.wokkalokkanew.location

import android.content.Context
import com.lordanex.wokkalokkanew.GEOService

/**
 * The one GEOService that tracking goes through.
 */
class LocationUtils private constructor(context: Context) {

    /**
     * The application context keeps this long-lived singleton from holding on to an Activity.
     */
    val geoService = GEOService(context.applicationContext)

    fun requestLocationUpdates() = geoService.requestLocationUpdates()

    fun requestLastLocation() = geoService.requestLastLocation()

    fun removeLocationUpdates() = geoService.removeLocationUpdates()

    companion object {
        var trackInterval: Long = 0

        private var instance: LocationUtils? = null

        // The lock is taken only while no instance exists yet, and the context passed in later
        // calls is ignored.
        fun getInstance(context: Context): LocationUtils =
            instance ?: synchronized(this) {
                instance ?: LocationUtils(context).also { instance = it }
            }
    }
}
