/*
 * Both public methods pass a type name and a map to send. send finds ReportService through Axis,
 * prefixes the name with "Hiicat_", turns the map into JSON with Gson, and subscribes on the io
 * scheduler. Success is ignored and an error is only logged.
 */
package com.bi.utils

import com.ai.fly.base.service.ReportService
import com.dralavo.log.Logger
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import tv.athena.core.axis.Axis

/** Template errors and slow exports, sent through ReportService as "Hiicat_<type>" with the details as JSON. */
object HiicatReporter {
    enum class Hiicat_ErrorType { LOAD_TEMPLATE_FAIL, FOLDER_NOT_EXISTS }

    enum class Hiicat_EventType { EXPORT_TEMPLATE_OUT_OF_TIME }

    fun reportError(type: Hiicat_ErrorType, msg: String?, id: String?, name: String?, url: String?) =
        send(type.name, mapOf("msg" to msg, "id" to id, "name" to name, "url" to url))

    fun reportEvent(type: Hiicat_EventType, params: Map<String, String>) = send(type.name, params)

    private fun send(type: String, params: Map<String, String?>) {
        // Without a registered ReportService, the report is dropped and nothing is logged.
        val service = Axis.getService(ReportService::class.java) ?: return
        service.reportEvent("Hiicat_$type", Gson().toJson(params))
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Logger.error("HiicatReporter", it, "report %s", type) })
    }
}
