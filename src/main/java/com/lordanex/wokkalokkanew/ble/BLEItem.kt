/*
 * String keys, held in item; LocationService reads ACTION_AFTER_START as an intent extra name.
 */
package com.lordanex.wokkalokkanew.ble

enum class BLEItem (val item: String) {
    BLE_DEVICE( "bleDevice" ),
    BLE_JSON("updateBleList"),
    BLE_NAMES("updateBleNames"),
    ACTION_AFTER_START( "actionAfterStartService"),
    APP_FOREGROUND( "isForeground")
}
