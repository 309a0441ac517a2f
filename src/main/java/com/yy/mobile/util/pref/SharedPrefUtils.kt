/*
 * Stores strings in the file named after the package plus "_preferences", the name Android's
 * default preferences use; each call looks up the key resource and the preferences anew.
 */
package com.yy.mobile.util.pref

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import tv.athena.util.RuntimeInfo

/** The app's default preferences, with each key given as the string resource that names it. */
object SharedPrefUtils {
    private fun prefs(): SharedPreferences {
        val context = RuntimeInfo.sAppContext
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    private fun key(@StringRes keyRes: Int): String = RuntimeInfo.sAppContext.getString(keyRes)

    @JvmStatic
    fun getString(@StringRes keyRes: Int, defaultValue: String?): String? = prefs().getString(key(keyRes), defaultValue)

    @JvmStatic
    fun put(@StringRes keyRes: Int, value: String?) {
        // A null value removes the key; apply writes to disk in the background.
        prefs().edit().putString(key(keyRes), value).apply()
    }
}
