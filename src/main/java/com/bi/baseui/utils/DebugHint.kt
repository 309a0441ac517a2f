package com.bi.baseui.utils

import android.widget.Toast
import tv.athena.util.RuntimeInfo

/** A short toast for developers: shown only in a debuggable build. */
object DebugHint {
    @JvmStatic
    fun show(message: String) {
        if (RuntimeInfo.isDebuggable) {
            Toast.makeText(RuntimeInfo.getAppContext(), message, Toast.LENGTH_SHORT).show()
        }
    }
}
