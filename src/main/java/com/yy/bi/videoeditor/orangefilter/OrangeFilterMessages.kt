package com.yy.bi.videoeditor.orangefilter

import org.json.JSONObject

/** An event for the OrangeFilter effect in the camera filter, sent to it as JSON. */
class OrangeFilterMessages(private val event: Int) {

    fun json(): String = JSONObject().put("event", event).toString()

    companion object {
        const val START_RECORD = 1
        const val LOAD_EFFECT = 2
        const val FINISH_RECORD = 3
    }
}
