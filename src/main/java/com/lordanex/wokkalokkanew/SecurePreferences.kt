/*
 * Holds the app's secrets, namely the TLS access key, the TLS private key, the SIP password and
 * the login password, in one SharedPreferences chosen at construction. From API 23 this is an
 * EncryptedSharedPreferences file, with key names encrypted by AES256-SIV and values by AES256-GCM
 * under the default master key. Below API 23 it is the plain private preferences file named after
 * the package. Construction can throw IOException or GeneralSecurityException. Setters save with
 * apply(), and getters return null for absent keys.
 */
package com.lordanex.wokkalokkanew

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException

class SecurePreferences @Throws(IOException::class, GeneralSecurityException::class) constructor(context: Context) {
    private val prefs: SharedPreferences

    init {
        // MasterKey and EncryptedSharedPreferences need API 23, so older devices take the else
        // branch.
        prefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                SecurePreferences.PREFERENCES_FILENAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } else {
            // On this path clear() empties the whole package-named file.
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        }
    }

    fun getTlsAccessKey(): String? {
        return prefs.getString(SecurePreferences.TLS_ACCESS_KEY, null)
    }

    fun setTlsAccessKey(value: String?) {
        with (prefs.edit()) {
            putString(SecurePreferences.TLS_ACCESS_KEY, value)
            apply()
        }
    }

    fun getTlsPrivateKey(): String? {
        return prefs.getString(SecurePreferences.TLS_PRIVATE_KEY, null)
    }

    fun setTlsPrivateKey(value: String?) {
        with(prefs.edit()) {
            putString(SecurePreferences.TLS_PRIVATE_KEY, value)
            apply()
        }
    }

    fun getSipPassword(): String? {
        return prefs.getString(SecurePreferences.SIP_PASSWORD, null)
    }

    fun setSipPassword(value: String?) {
        with(prefs.edit()) {
            putString(SecurePreferences.SIP_PASSWORD, value)
            apply()
        }
    }

    fun getPassword(): String? {
        return prefs.getString(SecurePreferences.PASSWORD, null)
    }

    fun setPassword(value: String?) {
        with(prefs.edit()) {
            putString(SecurePreferences.PASSWORD, value)
            apply()
        }
    }

    /**
     * Clear all the prefs
     */
    fun clear() {
        with (prefs.edit()) {
            clear()
            apply()
        }
    }

    /**
     * The key names are public because PrefHelper reuses them as plain-preference keys when no
     * secure store exists.
     */
    companion object {
        // Filename for the shared preferences
        private const val PREFERENCES_FILENAME = "securePreferences"

        // Keys for the stored secrets
        const val TLS_ACCESS_KEY = "TLS_ACCESS_KEY"
        const val TLS_PRIVATE_KEY = "TLS_PRIVATE_KEY"
        const val SIP_PASSWORD = "SIP_PASSWORD"
        const val PASSWORD = "PASSWORD"
    }
}
