package com.yy.mobile.util

import android.content.Context

object NetworkUtils {
    /** The connection type name, as tv.athena.util.NetworkUtils.getNetworkTypeName gives it. */
    @JvmStatic
    fun getNetworkName(context: Context): String = tv.athena.util.NetworkUtils.getNetworkTypeName(context)

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = tv.athena.util.NetworkUtils.isNetworkAvailable(context)
}
