/*
 * Maps each picked media item onto the template slot at the same index and records one file
 * modification per slot in the collector. execute pairs bean.multiPath with videoList by position.
 * Videos pass through with their trim window, sizes and clip rect. Images go to processImage,
 * which either registers the file as is or first scales it into a sibling file. Image failures are
 * logged and reported, and that slot is skipped. execute still calls finish() and never calls the
 * listener.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.graphics.toRect
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.ai.material.videoeditor3.ui.component.bean.VideoData
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputMultiBean
import com.yy.bi.videoeditor.utils.VeImageAutoScaleUtils
import com.dralavo.log.Logger
import java.io.File

/**
 * 多图/多视频
 */
class InputMultiVideoHandler(
    val context: Context,
    val resourcePath: String
) : ComponentHandler<InputMultiVideoComponent>() {

    companion object {
        private const val TAG = "InputMultiVideoHandler"
    }

    override fun execute(
        inputComponent: InputMultiVideoComponent,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        val bean = inputComponent.inputBean
        val list = inputComponent.videoList
        // Nothing was picked, so no modifications are added and the handler finishes at once.
        if (list.isEmpty()) {
            finish()
            return
        }
        val count = bean.multiPath.size
        // Only indexes present in both lists are used. With 3 template paths and 2 picks, slot 2
        // is left untouched, and picks beyond the template's count are ignored.
        for (i in 0 until count) {
            if (i < list.size) {
                val item = bean.multiPath[i]
                val data = list[i]
                if (data.isVideo) {
                    val dst = getResAbsolutePath(item.path)!!
                    val src = data.filepath
                    val modification = Modification(dst, src)
                    // A video keeps the user's trim window and sizes. clipRect is converted to an
                    // integer Rect by toRect, or is null when there is no crop.
                    modification.trimStartTimeMs = data.startTimeMs
                    modification.trimEndTimeMs = data.endTimeMs
                    modification.srcWidth = data.srcWidth
                    modification.srcHeight = data.srcHeight
                    modification.outputWidth = data.outputWidth
                    modification.outputHeight = data.outputHeight
                    modification.rect = data.clipRect?.toRect()
                    modificationCollector.addModification(modification)
                } else {
                    // 缩放一下
                    processImage(data, item, modificationCollector)
                }
            }
        }
        finish()
    }

    fun processImage(data: VideoData, bean: InputMultiBean, collector: ModificationCollector) {
        try {
            // Only the image bounds are decoded. If the file cannot be decoded, outWidth and
            // outHeight are -1 and will not match a positive output size, so the code falls
            // through to scaling.
            val options = getImageSize(data.filepath)
            // The sizes already match the slot, for example a 720x1280 image for a 720x1280 slot,
            // so the original file is used directly and shown from 0 to maxLength.
            if (options.outWidth == data.outputWidth && options.outHeight == data.outputHeight) {
                // 不需要缩放
                val dst = getResAbsolutePath(bean.path)!!
                val src = data.filepath
                val modification = Modification(dst, src)
                modification.trimStartTimeMs = 0
                modification.trimEndTimeMs = bean.maxLength.toLong()
                modification.srcWidth = options.outWidth
                modification.srcHeight = options.outHeight
                modification.outputWidth = data.outputWidth
                modification.outputHeight = data.outputHeight
                modification.rect = data.clipRect?.toRect()
                collector.addModification(modification)
                return
            }
        } catch (e: Exception) {
            // A failure here is only logged, and scaling is still attempted below.
            Logger.e(TAG, "getImageSize failed.", e)
            VeServices.getInstance().exceptionReporter.report(e)
        }

        // 根据 autoScaleType 缩放图片
        try {
            val srcFile = File(data.filepath)
            val dstFile = File(getResAbsolutePath(bean.path)!!)
            val parentFile = dstFile.parentFile
            // The scaled copy sits beside the destination with the source extension appended. For
            // example, destination img.png and source photo.jpg give img.png.jpg in the same
            // folder.
            val scaledName = dstFile.name + "." + srcFile.extension
            val scaledFile = File(parentFile, scaledName)
            val mode = VeImageAutoScaleUtils.parseFillMode(bean.autoScaleType)
            val uri = Uri.fromFile(File(data.filepath))
            VeImageAutoScaleUtils.scaleImage(uri, scaledFile, data.outputWidth.toFloat(), data.outputHeight.toFloat(), mode)
            val dst = dstFile.absolutePath
            val src = scaledFile.absolutePath
            val modification = Modification(dst, src)
            modification.trimStartTimeMs = 0
            modification.trimEndTimeMs = bean.maxLength.toLong()
            // After scaling, the source size is taken to be the requested output size.
            modification.srcWidth = data.outputWidth
            modification.srcHeight = data.outputHeight
            modification.outputWidth = data.outputWidth
            modification.outputHeight = data.outputHeight
            modification.rect = data.clipRect?.toRect()
            collector.addModification(modification)
        } catch (e: Exception) {
            // A scaling failure drops this slot: no modification is added and the listener is not
            // told.
            Logger.e(TAG, "scale image failed.", e)
            VeServices.getInstance().exceptionReporter.report(e)
        }
    }

    /**
     * Only the header is read, so no pixels are allocated and just the size fields are filled in.
     */
    fun getImageSize(srcFile: String): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcFile, options)
        return options
    }

    /**
     * Resolves a template-relative path against resourcePath and may return null.
     */
    fun getResAbsolutePath(path: String?): String? {
        return VideoEditOptions.getResAbsolutePath(resourcePath, path)
    }
}
