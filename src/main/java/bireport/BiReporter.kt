package bireport

import android.content.Context
import com.dralavo.log.Logger
import tv.athena.core.axis.Axis

/**
 * BI event reporting. The app has no analytics backend, so each event is written to the log
 * with its label and parameters.
 */
class BiReporter private constructor() {

    /** The registered reporting service of [clazz], or null when none is registered. */
    fun <T> getService(clazz: Class<T>): T? = Axis.getService(clazz)

    fun onEvent(eventId: String, label: String, params: Map<String, String>?) {
        Logger.i(TAG, "event=%s label=%s params=%s", eventId, label, params ?: emptyMap<String, String>())
    }

    fun onEvent(eventId: String, label: String) = onEvent(eventId, label, null)

    fun onEvent(eventId: String) = onEvent(eventId, "", null)

    fun onEventWithParams(eventId: String, label: String, params: Map<String, String>?) =
        onEvent(eventId, label, params)

    fun reportEvent(eventId: String, label: String, params: Map<String, String>?) = onEvent(eventId, label, params)

    fun reportEvent(eventId: String, label: String) = onEvent(eventId, label, null)

    fun report(eventId: String, label: String, params: Map<String, String>?) = onEvent(eventId, label, params)

    fun onContextEvent(context: Context?, eventId: String, label: String) = onEvent(eventId, label, null)

    companion object {
        private const val TAG = "BiReporter"
        private val INSTANCE = BiReporter()

        @JvmStatic
        fun getInstance(): BiReporter = INSTANCE
    }
}
