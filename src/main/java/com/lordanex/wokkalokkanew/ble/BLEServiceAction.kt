package com.lordanex.wokkalokkanew.ble

/**
 * The broadcast actions BootReceiver matches; each item is the action string MainActivity
 * registers, so values must stay unchanged.
 */
enum class BLEServiceAction(val item: String) {
    LOST_BLE_ACTION("com.lordanex.wokkalokkanew.action.BLE_LOST"),
    FOUND_BLE_ACTION("com.lordanex.wokkalokkanew.action.BLE_FOUND"),
    CONNECT_BLE_ACTION("com.lordanex.wokkalokkanew.action.BLE_CONNECT"),
    DISCONNECT_BLE_ACTION("com.lordanex.wokkalokkanew.action.BLE_DISCONNECT"),
    ACCEPT_BLE_ACTION("com.lordanex.wokkalokkanew.action.BLE_ACCEPT"),
    ACCEPT_NEW_BLE_ACTION("com.lordanex.wokkalokkanew.action.BLE_ACCEPT_NEW"),
    BATTERY_LEVEL_ACTION("com.lordanex.wokkalokkanew.action.BATTERY_LEVEL"),
    WARNING_ACTION("com.lordanex.wokkalokkanew.action.WARNING"),
    RESTART_BLE_SERVICE("com.lordanex.wokkalokkanew.action.RESTART_BLE_SERVICE")
}
