package com.yy.bi.videoeditor.bean

import com.google.gson.Gson
import java.io.File

/** An effect folder's own settings, from its effectconfig.json; defaults when the file is absent. */
class EffectConfigBean {
    /** The recorder's voice change mode for this effect; 0 leaves the voice as it is. */
    var voiceChangeMode: Int = 0

    companion object {
        private const val FILE_NAME = "effectconfig.json"

        @JvmStatic
        fun beanWithDirectory(directory: String?): EffectConfigBean {
            val file = directory?.let { File(it, FILE_NAME) }
            if (file == null || !file.isFile) return EffectConfigBean()
            return try {
                Gson().fromJson(file.readText(), EffectConfigBean::class.java) ?: EffectConfigBean()
            } catch (e: Exception) {
                EffectConfigBean()
            }
        }
    }
}
