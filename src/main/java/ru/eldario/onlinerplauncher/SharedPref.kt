/*
 * Wraps one private preferences file that holds flags, counters, cached JSON answers and server
 * addresses, under the key names in the companion. Every save goes through apply, so the disk
 * write happens in the background while later loads in the same process already see the new value.
 */
package ru.eldario.onlinerplauncher

import android.content.Context
import android.content.SharedPreferences

class SharedPref private constructor(context: Context) {

    /**
     * applicationContext keeps the holder from pinning an activity that was passed in as context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("onlinerp_launcher", Context.MODE_PRIVATE)

    fun saveBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * Keys that were never set read as false here and as 0 in loadInt.
     */
    fun loadBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun saveInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun loadInt(key: String): Int = prefs.getInt(key, 0)

    /**
     * Saving null removes the key, so the next loadString falls back to the default address, or to
     * an empty string.
     */
    fun saveString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    // Server addresses are settings: a stored value wins over the built-in default; other keys start empty
    fun loadString(key: String): String = prefs.getString(key, null) ?: DEFAULT_URLS[key] ?: ""

    companion object {
        const val SERVICE_IN_PROGRESS = "SERVICE_IN_PROGRESS"
        const val UPDATE_IN_PROGRESS = "UPDATE_IN_PROGRESS"
        const val CACHE_CLIENT_UPDATE = "CACHE_CLIENT_UPDATE"
        const val CACHE_SAMP_FILES = "CACHE_SAMP_FILES"
        const val CACHE_EXTRAS_URL = "CACHE_EXTRAS_URL"
        const val CACHE_DEFAULT_CFGS = "CACHE_DEFAULT_CFGS"
        const val SERVERS_LIST = "SERVERS_LIST"
        const val USER_EMAIL = "USER_EMAIL"
        const val URL_UPDATE = "URL_UPDATE"
        const val URL_ONLINE_API = "URL_ONLINE_API"
        const val URL_DONATE_API = "URL_DONATE_API"
        const val URL_SUPPORT = "URL_SUPPORT"

        /**
         * Only these four keys have defaults, built from MainActivity's constants when the
         * companion loads.
         */
        private val DEFAULT_URLS = mapOf(
            URL_UPDATE to MainActivity.HOST + "/update.json",
            URL_ONLINE_API to MainActivity.HOST + "/servers.json",
            URL_DONATE_API to MainActivity.HOST + "/donate.php",
            URL_SUPPORT to MainActivity.VK_LINK_ME
        )

        // Android keeps one SharedPreferences per name, so every instance sees the same values
        @JvmStatic
        fun getInstance(context: Context): SharedPref = SharedPref(context)
    }
}
