/*
 * Registers the single picked video or image for the template's slot after checking that the
 * picked file exists and is readable. Videos carry the user's trim window, while images are held
 * from 0 to maxLength. If nothing is picked, the handler just finishes. An unreadable file is sent
 * to onError with no retry hook and reported, without calling finish().
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import androidx.core.graphics.toRect
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import java.io.File

/**
 * 视频(加强版)
 */
class InputVideoExHandler(
    val context: Context,
    val resourcePath: String
) : ComponentHandler<InputVideoExComponent>() {

    override fun execute(inputComponent: InputVideoExComponent, listener: InputHandlerListener, modificationCollector: ModificationCollector) {
        val bean = inputComponent.inputBean
        val videoData = inputComponent.getSelectedVideo()

        // Nothing was picked, so no modification is added.
        if (videoData == null) {
            finish()
        } else {
            val dstFile = File(getResAbsolutePath(bean.path)!!)
            val srcFile = File(videoData.filepath)
            // Both checks must pass. A missing or unreadable file goes to the error branch instead
            // of producing a modification.
            if (srcFile.exists() && srcFile.canRead()) {
                if (videoData.isVideo) {
                    val dst = dstFile.absolutePath
                    val src = srcFile.absolutePath
                    val modification = Modification(dst, src)
                    // A video keeps the start and end the user trimmed to.
                    modification.trimStartTimeMs = videoData.startTimeMs
                    modification.trimEndTimeMs = videoData.endTimeMs
                    modification.srcWidth = videoData.srcWidth
                    modification.srcHeight = videoData.srcHeight
                    modification.outputWidth = videoData.outputWidth
                    modification.outputHeight = videoData.outputHeight
                    modification.rect = videoData.clipRect?.toRect()
                    modificationCollector.addModification(modification)
                } else {
                    val dst = dstFile.absolutePath
                    val src = srcFile.absolutePath
                    val modification = Modification(dst, src)
                    // A still image has no own duration, so it spans the slot's whole maxLength.
                    modification.trimStartTimeMs = 0L
                    modification.trimEndTimeMs = bean.maxLength.toLong()
                    modification.srcWidth = videoData.srcWidth
                    modification.srcHeight = videoData.srcHeight
                    modification.outputWidth = videoData.outputWidth
                    modification.outputHeight = videoData.outputHeight
                    modification.rect = videoData.clipRect?.toRect()
                    modificationCollector.addModification(modification)
                }
                finish()
            } else {
                // The user sees the localized message, while the second text goes with the
                // exception for reporting.
                val exception = VideoEditException(context.getString(R.string.video_editor_file_error), "file is not exist or can not read.")
                listener.onError(inputComponent, exception, null)
                VeServices.getInstance().exceptionReporter.report(exception)
            }
        }
    }

    /**
     * Resolves a template-relative path against resourcePath and may return null.
     */
    fun getResAbsolutePath(path: String?): String? {
        return VideoEditOptions.getResAbsolutePath(resourcePath, path)
    }
}
