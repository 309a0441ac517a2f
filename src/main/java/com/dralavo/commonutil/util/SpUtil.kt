/*
 * Each call reopens the preferences file named after the package plus "_preferences" in private
 * mode, so RuntimeContext must be set first. The resource-id overloads look up the string for the
 * id and use it as the key. Writes use apply, so the new value is readable at once but reaches
 * disk later.
 */
package com.dralavo.commonutil.util

import android.content.Context
import android.content.SharedPreferences
import com.dralavo.commonutil.system.RuntimeContext

/** The app's default preferences; a key is a string or a string resource id. */
object SpUtil {
    private fun prefs(): SharedPreferences {
        val context = RuntimeContext.getApplicationContext()
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    /**
     * An id that isn't a string resource throws Resources.NotFoundException.
     */
    private fun key(resId: Int): String = RuntimeContext.getApplicationContext().getString(resId)

    @JvmStatic
    fun getString(key: String, def: String?): String? = prefs().getString(key, def)

    @JvmStatic
    fun getString(keyRes: Int, def: String?): String? = getString(key(keyRes), def)

    @JvmStatic
    fun putString(key: String, value: String?) = prefs().edit().putString(key, value).apply()

    @JvmStatic
    fun put(keyRes: Int, value: String?) = putString(key(keyRes), value)

    /**
     * A value of another type stored under the same key makes this throw ClassCastException.
     */
    @JvmStatic
    fun getInt(key: String, def: Int): Int = prefs().getInt(key, def)

    @JvmStatic
    fun putInt(key: String, value: Int) = prefs().edit().putInt(key, value).apply()

    @JvmStatic
    fun getBoolean(key: String, def: Boolean): Boolean = prefs().getBoolean(key, def)

    @JvmStatic
    fun getBoolean(keyRes: Int, def: Boolean): Boolean = getBoolean(key(keyRes), def)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    @JvmStatic
    fun putBoolean(keyRes: Int, value: Boolean) = putBoolean(key(keyRes), value)
}
