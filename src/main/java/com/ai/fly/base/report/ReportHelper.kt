package com.ai.fly.base.report

import com.ai.fly.base.service.ReportService
import com.dralavo.log.Logger
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import tv.athena.core.axis.Axis
import java.io.IOException

/** Sends app events through ReportService (type = the ReportType's name, content = the params as JSON). */
object ReportHelper {
    private const val TAG = "ReportHelper"

    /** Logs each failed call of the client, so network failures show up beside the reports. */
    fun configHttpClient(builder: OkHttpClient.Builder) {
        builder.eventListener(object : EventListener() {
            override fun callFailed(call: Call, ioe: IOException) {
                Logger.warn(TAG, "call failed url=%s error=%s", call.request().url(), ioe.toString())
            }
        })
    }

    fun report(type: ReportType, params: Map<String, String>) {
        val service = Axis.getService(ReportService::class.java) ?: return
        service.reportEvent(type.name, Gson().toJson(params))
            .subscribeOn(Schedulers.io())
            .subscribe({ code -> if (code < 0) Logger.warn(TAG, "report %s failed code=%d", type.name, code) },
                { e -> Logger.error(TAG, e, "report %s", type.name) })
    }
}
