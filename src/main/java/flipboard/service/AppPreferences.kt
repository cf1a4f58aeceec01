package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** The app's settings. */
object AppPreferences {
    const val KEY_SERVER_URL = "server_url"
    const val DEFAULT_SERVER_URL = "http://localhost:8080"
    const val KEY_DATA_SAVER = "data_saver"

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Base URL of the content server, without a trailing slash. */
    @JvmStatic
    fun serverUrl(): String = (getSharedPreferences().getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL).trimEnd('/')

    /** Whether images wait for a tap instead of loading by themselves. */
    @JvmStatic
    fun dataSaver(): Boolean = getSharedPreferences().getBoolean(KEY_DATA_SAVER, false)
}
