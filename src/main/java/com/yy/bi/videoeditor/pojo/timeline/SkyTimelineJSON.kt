package com.yy.bi.videoeditor.pojo.timeline

import java.io.File

/** A saved timeline ("timeline0.sky") as the video engine's JSON text. */
class SkyTimelineJSON(var skyTimelineJSON: String? = null) {
    companion object {
        /** Throws when the file can not be read. */
        @JvmStatic
        fun fromFilePath(path: String): SkyTimelineJSON = SkyTimelineJSON(File(path).readText())
    }
}
