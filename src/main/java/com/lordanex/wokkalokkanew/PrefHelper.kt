/*
 * Keeps the app's settings and secrets behind static getters and setters on a companion object, so
 * callers never touch preference keys or editors. Each setter writes one key and saves it with
 * apply(), and each getter returns a fixed default when the key is absent. Secrets go to the
 * secure store when WLApplication.securePreferences is not null, and otherwise to plain
 * preferences under the same key names. The first values of tlsCrt and tlsCa are read from assets
 * when the companion starts, using the server-debug flag stored at that moment. clearPreferences
 * empties both stores but keeps the per-permission first-request flags.
 */
package com.lordanex.wokkalokkanew

import java.io.IOException

class PrefHelper {
    companion object {
        private const val LOG_TAG = "PrefHelper"

        private const val BATTERY_PREF_NAME = "battery_pref_name"
        private const val BATTERY_CHARGING_PREF_NAME = "battery_ischarging_pref_name"
        private const val MODE_PREF_NAME = "tracking_mode"
        private const val LOGIN_PREF_NAME = "login"
        private const val PASSWORD_PREF_NAME = "password"
        private const val FOREGROUND_PREF_NAME = "isForeground"
        private const val RESTART_PREF_NAME = "needRestart"
        private const val LOCATION_IS_RUN_PREF_NAME = "location_is_run_pref_name"
        private const val DB_PATH_PREF_NAME = "dbPath"
        private const val EXT_CACHE_LOCATION_PREF_NAME = "externalCacheLocation"
        private const val FIRST_PERMISSION_REQUEST = "first_permission_request"
        private const val INVIS_PREF_NAME = "invis_pref_name"
        private const val PLANE_MODE_STATUS = "plane_mode_status"
        private const val CONN_STATUS = "conn_status"
        private const val SIP_ACCOUNT_PREF_NAME = "swig_sip_account_id"
        private const val BLE_LIST_PREF_NAME = "bleList"
        private const val BLE_NAMES_PREF_NAME = "bleNames"
        private const val SIP_NAME_PREF_NAME = "sipName"
        private const val SIP_DOMAIN_PREF_NAME = "sipDomain"

        private const val SERVER_DEBUG = "isServerDebug"

        /**
         * Both stores are read from WLApplication once, when the companion object is first used,
         * so later changes to those fields are not seen here.
         */
        private val sharedPreferences =
            WLApplication.preferences
        private val secureSharedPreferences = WLApplication.securePreferences

        // Reads a certificate bundled in the assets, choosing the debug or prod set
        fun getTlsSert(fileName: String): String? {
            var data: String? = null
            // Read before the try block, so a missing flag still gives -1 and picks the prod
            // folder.
            val debug = getIsServerDebug()
            try
            {
                // Only the value 1 selects the debug folder. Any other value picks prod, including
                // -1 on a fresh install, which gives "tls/prod/crt.crt".
                val certName = if (debug == 1) "tls/debug" else "tls/prod"
                // use() closes the asset stream even if reading throws. An IOException is logged,
                // and null is returned.
                WLApplication.amr.open("$certName/$fileName").use { `is` ->
                    val buffer = ByteArray(`is`.available())
                    `is`.read(buffer)
                    `is`.close()

                    data = String(buffer, Charsets.UTF_8)
                }
            }
            catch (e: IOException) {
                WLog.e(LOG_TAG, "writeToCache  $e")
            }

            return data
        }

        /**
         * Companion properties are set up in source order, so this call runs after
         * sharedPreferences above has been assigned. Moving these lines above that declaration
         * would make getIsServerDebug read an uninitialized field.
         */
        var tlsCrt: String? = getTlsSert("crt.crt")

        var tlsCa: String? = getTlsSert("ca.crt")

        /**
         * The percentage is stored as an Int and narrowed here. Values from 0 to 100 fit in a Byte
         * unchanged, and 0 is returned when nothing was saved.
         */
        fun getBattery(): Byte {
            val batPercent = sharedPreferences.getInt(BATTERY_PREF_NAME, 0)
            return batPercent.toByte()
        }

        fun setBattery(batteryPercent: Int) {
            sharedPreferences.edit().putInt(BATTERY_PREF_NAME, batteryPercent).apply()
        }

        var batteryCharging: Boolean
            get() = sharedPreferences.getBoolean(BATTERY_CHARGING_PREF_NAME, false)
            set(isCharging) {
                sharedPreferences.edit().putBoolean(BATTERY_CHARGING_PREF_NAME, isCharging).apply()
            }

        fun getMode(): Int {
            // 60 is returned until setMode stores a value.
            return sharedPreferences.getInt(MODE_PREF_NAME, 60)
        }

        fun setMode(mode: Int) {
            sharedPreferences.edit().putInt(MODE_PREF_NAME, mode).apply()
        }

        fun getLocationIsRun(): Boolean {
            return sharedPreferences.getBoolean(LOCATION_IS_RUN_PREF_NAME, false)
        }

        fun setLocationIsRun(isRun: Boolean) {
            sharedPreferences.edit().putBoolean(LOCATION_IS_RUN_PREF_NAME, isRun).apply()
        }

        fun getInvis(): Boolean {
            return sharedPreferences.getBoolean(INVIS_PREF_NAME, false)
        }

        fun setInvis(isInvis: Boolean) {
            sharedPreferences.edit().putBoolean(INVIS_PREF_NAME, isInvis).apply()
        }

        fun getLogin(): String? {
            return sharedPreferences.getString(LOGIN_PREF_NAME, null)
        }

        fun setLogin(login: String) {
            sharedPreferences.edit().putString(LOGIN_PREF_NAME, login).apply()
        }

        // The password is kept with the other secrets; one saved in plain preferences before is
        // moved there when first read.
        fun getPassword(): String? {
            // With no secure store, the plain copy is the only copy, so it is returned directly.
            if (secureSharedPreferences == null)
                return sharedPreferences.getString(PASSWORD_PREF_NAME, null)
            // A password still in plain preferences is moved by setPassword, which writes it
            // securely and removes the plain key. apply() updates the in-memory maps at once, so
            // the next line already sees the moved value. Later calls find no plain copy and skip
            // this step.
            sharedPreferences.getString(PASSWORD_PREF_NAME, null)?.let { setPassword(it) }
            return secureSharedPreferences.getPassword()
        }

        fun setPassword(password: String) {
            if (secureSharedPreferences != null) {
                secureSharedPreferences.setPassword(password)
                // Removing the plain key keeps getPassword from moving the value again and leaves
                // one copy only.
                sharedPreferences.edit().remove(PASSWORD_PREF_NAME).apply()
            } else
                sharedPreferences.edit().putString(PASSWORD_PREF_NAME, password).apply()
        }

        fun getNeedRestart(): Boolean {
            return sharedPreferences.getBoolean(RESTART_PREF_NAME, false)
        }

        fun setNeedRestart(isNeedRestart: Boolean) {
            sharedPreferences.edit().putBoolean(RESTART_PREF_NAME, isNeedRestart).apply()
        }

        fun getDbPath(): String? {
            return sharedPreferences.getString(DB_PATH_PREF_NAME, null)
        }

        fun setDbPath(value: String) {
            sharedPreferences.edit().putString(DB_PATH_PREF_NAME, value).apply()
        }

        fun getSipName(): String? {
            return sharedPreferences.getString(SIP_NAME_PREF_NAME, null)
        }

        fun setSipName(value: String) {
            sharedPreferences.edit().putString(SIP_NAME_PREF_NAME, value).apply()
        }

        fun getSipDomain(): String? {
            return sharedPreferences.getString(SIP_DOMAIN_PREF_NAME, null)
        }

        fun getIsServerDebug(): Int {
            // -1 means the flag was never set. getTlsSert treats only 1 as debug.
            return sharedPreferences.getInt(SERVER_DEBUG, -1)
        }

        fun setIsServerDebug(isDebug: Int) {
            sharedPreferences.edit().putInt(SERVER_DEBUG, isDebug).apply()
        }

        fun setSipDomain(value: String) {
            sharedPreferences.edit().putString(SIP_DOMAIN_PREF_NAME, value).apply()
        }

        fun getSipPass(): String? {
            // Unlike getPassword, no value is moved between stores here. A value written while no
            // secure store existed stays in plain preferences under the SecurePreferences key
            // name.
            return if (secureSharedPreferences != null)
                secureSharedPreferences.getSipPassword()
            else
                sharedPreferences.getString(SecurePreferences.SIP_PASSWORD, null)
        }

        fun setSipPass(value: String) {
            if (secureSharedPreferences != null)
                secureSharedPreferences.setSipPassword(value)
            else
                sharedPreferences.edit().putString(SecurePreferences.SIP_PASSWORD, value).apply()
        }

        fun getTlsPass(): String? {
            // Follows the same store choice as getSipPass, keyed by TLS_ACCESS_KEY.
            return if (secureSharedPreferences != null)
                secureSharedPreferences.getTlsAccessKey()
            else
                sharedPreferences.getString(SecurePreferences.TLS_ACCESS_KEY, null)
        }

        fun setTlsPass(value: String) {
            if (secureSharedPreferences != null)
                secureSharedPreferences.setTlsAccessKey(value)
            else
                sharedPreferences.edit().putString(SecurePreferences.TLS_ACCESS_KEY, value).apply()
        }

        fun getTlsKey(): String? {
            // Follows the same store choice as getSipPass, keyed by TLS_PRIVATE_KEY.
            return if (secureSharedPreferences != null)
                secureSharedPreferences.getTlsPrivateKey()
            else
                sharedPreferences.getString(SecurePreferences.TLS_PRIVATE_KEY, null)
        }

        fun setTlsKey(value: String) {
            if (secureSharedPreferences != null)
                secureSharedPreferences.setTlsPrivateKey(value)
            else
                sharedPreferences.edit().putString(SecurePreferences.TLS_PRIVATE_KEY, value).apply()
        }

        fun getExtCacheLocation(): String? {
            return sharedPreferences.getString(EXT_CACHE_LOCATION_PREF_NAME, null)
        }

        fun setExtCacheLocation(value: String) {
            sharedPreferences.edit().putString(EXT_CACHE_LOCATION_PREF_NAME, value).apply()
        }

        fun getBleList(): String? {
            return sharedPreferences.getString(BLE_LIST_PREF_NAME, null)
        }

        fun setBleList(value: String) {
            sharedPreferences.edit().putString(BLE_LIST_PREF_NAME, value).apply()
        }

        /**
         * Unlike the other setters, this deletes the key, so getBleList returns null afterwards.
         */
        fun removeBleList() {
            sharedPreferences.edit().remove(BLE_LIST_PREF_NAME).apply()
        }

        fun getBleNames(): String? {
            return sharedPreferences.getString(BLE_NAMES_PREF_NAME, null)
        }

        fun setBleNames(value: String) {
            sharedPreferences.edit().putString(BLE_NAMES_PREF_NAME, value).apply()
        }

        // Clears everything except the "first permission request" flags
        fun clearPreferences() {
            // Keys written by setIsFirstPermissionRequest look like
            // "first_permission_request.<name>", so the prefix match copies every such flag before
            // the store is wiped.
            val values: MutableMap<String, Any?> = HashMap()
            for (s in sharedPreferences.all.keys) {
                if (s.startsWith(FIRST_PERMISSION_REQUEST)) {
                    values[s] = sharedPreferences.all.getValue(s)
                }
            }
            // The clear is queued before the restores below. Edits are applied in call order, so
            // the restored flags survive it.
            sharedPreferences.edit().clear().apply()
            if (!values.isEmpty()) {
                for (s in values.keys) {
                    // Each saved value is turned back into a Boolean through its text: a stored
                    // false becomes "false" and then false. Each flag is written with its own
                    // editor.
                    sharedPreferences.edit()
                        .putBoolean(s, java.lang.Boolean.parseBoolean(values.getValue(s).toString()))
                        .apply()
                }
            }
            // The secure store is also emptied, which removes the password, SIP password and TLS
            // secrets.
            secureSharedPreferences?.clear()
        }

        fun setIsForeground(isForeground: Boolean) {
            sharedPreferences
                .edit()
                .putBoolean(FOREGROUND_PREF_NAME, isForeground)
                .apply()
        }

        fun getIsForeground(): Boolean {
            return sharedPreferences.getBoolean(FOREGROUND_PREF_NAME, false)
        }

        fun setIsFirstPermissionRequest(name: String, isFirst: Boolean) {
            sharedPreferences
                .edit()
                .putBoolean("$FIRST_PERMISSION_REQUEST.$name", isFirst)
                .apply()
        }

        fun getIsFirstPermissionRequest(name: String): Boolean {
            // Defaults to true, so a permission that was never recorded counts as a first request.
            return sharedPreferences.getBoolean(
                "$FIRST_PERMISSION_REQUEST.$name",
                true
            )
        }

        fun setSipAccId(accId: Int) {
            sharedPreferences
                .edit()
                .putInt(SIP_ACCOUNT_PREF_NAME, accId)
                .apply()
        }

        fun getSipAccId(): Int {
            // -1 is returned when no SIP account id has been stored.
            return sharedPreferences.getInt(SIP_ACCOUNT_PREF_NAME, -1)
        }

        fun setConnStatus(status: Boolean) {
            sharedPreferences
                .edit()
                .putBoolean(CONN_STATUS, status)
                .apply()
        }

        fun getConnStatus(): Boolean {
            return sharedPreferences.getBoolean(CONN_STATUS, false)
        }

        fun setPlaneModeStatus(status: Boolean) {
            sharedPreferences
                .edit()
                .putBoolean(PLANE_MODE_STATUS, status)
                .apply()
        }

        fun getPlaneModeStatus(): Boolean {
            return sharedPreferences.getBoolean(PLANE_MODE_STATUS, false)
        }
    }
}
