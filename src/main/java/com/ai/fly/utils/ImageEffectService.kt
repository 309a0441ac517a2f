package com.ai.fly.utils

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

object ImageEffectService {
    /** Asks the media scanner to add the file, so galleries show it. */
    @JvmStatic
    fun scanFile(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
