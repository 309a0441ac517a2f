package com.ai.fly.biz.material.edit

import android.content.Intent
import android.net.Uri
import com.yy.bi.videoeditor.bean.PresetInputData
import java.io.Serializable

/**
 * Content another app sends to this one ("send to" / share): a text, or an image or video file,
 * that goes into the first input of the material named by the intent's "bi_id".
 */
object SystemSendToHelper {

    class SendToParams(val materialId: String?, val data: String) : Serializable

    @JvmStatic
    fun parseSendToParams(intent: Intent?): SendToParams? {
        if (intent?.action != Intent.ACTION_SEND) return null
        val type = intent.type ?: return null
        val data = if (type.startsWith("text/")) {
            intent.getStringExtra(Intent.EXTRA_TEXT)
        } else {
            @Suppress("DEPRECATION")
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (uri?.scheme == "file") uri.path else uri?.toString()
        }
        if (data.isNullOrEmpty()) return null
        return SendToParams(intent.getStringExtra("bi_id"), data)
    }

    @JvmStatic
    fun getPresetInputData(params: SendToParams?): PresetInputData? {
        params ?: return null
        return PresetInputData().apply { data = params.data }
    }
}
