package tv.athena.util

import android.app.Application
import android.os.Build
import java.io.File

object ProcessorUtils {
    private var processName: String? = null

    /** The name of the process this code runs in, e.g. "com.ai.fly" or "com.ai.fly:push"; null if unknown. */
    @JvmStatic
    fun getMyProcessName(): String? {
        processName?.let { return it }
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                File("/proc/self/cmdline").readText().trim { it <= ' ' || it == '\u0000' }
            } catch (e: Exception) {
                null
            }
        }
        processName = name?.takeIf { it.isNotEmpty() }
        return processName
    }
}
