/*
 * Intent extra key under which LocationService receives a new tracking interval.
 */
package com.lordanex.wokkalokkanew.location

enum class LocationItem(val item: String) {
    TRACK_INTERVAL("trackInterval")
}
