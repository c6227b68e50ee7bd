/*
 * Gives each BLE warning, a timeout or service restart, an integer code.
 */
package com.lordanex.wokkalokkanew.ble

enum class BLEWarning(val act: Int) {
    TIME_OUT(0),
    RESTART_SERVICE(1)
}
