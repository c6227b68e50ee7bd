/*
 * Integer codes for location requests; code 0 asks for the last location.
 */
package com.lordanex.wokkalokkanew.location

enum class LocationAction(val act: Int) {
    LAST_LOCATION_REQUEST(0)
}
