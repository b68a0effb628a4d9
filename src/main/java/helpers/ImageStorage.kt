/*
 * Reads and writes string, int and boolean settings in one private SharedPreferences file. Each
 * call looks the file up by the same name, so every method sees the same store. Writes use apply,
 * which updates the in-memory values at once and saves them to disk in the background.
 */
package helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings: client credentials, guide flags, the music choice and the names of
 * the spread shown.
 */
object ImageStorage {
    private const val PREFS_NAME = "pellevia_settings"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null when the key was never saved, unlike getString, which falls back to its default.
     */
    fun getValue(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun getString(context: Context, key: String, default: String): String? =
        prefs(context).getString(key, default)

    fun saveString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    /**
     * Zero for a key that was never saved.
     */
    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    fun getBoolean(context: Context, key: String, default: Boolean): Boolean =
        prefs(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
