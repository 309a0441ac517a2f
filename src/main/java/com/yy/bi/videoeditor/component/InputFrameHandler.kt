/*
 * Fills a sequence-frame template's frame files from the user's selection on a background thread,
 * then finishes the component on the main thread. handle picks one of two routes. For an .mp4
 * selection, processFrames uses the paths of the component's media list as frame sources and deals
 * them over the template frame names in turn. For any other selection, the first media item is
 * copied to a temp PNG and replaceFrameFiles writes that one image over every frame. When the
 * config's venus mode is not VENUS_NONE, each written frame also gets a segmentation mask written
 * beside it as <base>_mask.png.
 */
package com.yy.bi.videoeditor.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.dralavo.commonutil.thread.ThreadUtil
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.SequenceFrameCfg
import tv.athena.util.common.FileHelper
import com.dralavo.log.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * 替换序列帧的帧文件
 *
 * 目前只支持图片序列帧
 */
class InputFrameHandler(ctx: Context, inputResPath: String) : BaseInputHandler<InputFrameComponent>() {

    private val tag = "InputFrameHandler"

    /**
     * Only the first selectData entry decides the route, and only by its extension. The files
     * actually read come from getMediaList, not from selectData.
     */
    override fun handle(inputComponent: InputFrameComponent, callback: InputCallback?) {
        val selectData = inputComponent.inputBean.selectData
        var selectFile: String

        // A non-list, an empty list or a blank first entry finishes at once and writes no frames.
        if (selectData is List<*> && selectData.isNotEmpty()
            && (selectData[0] as String).isNotBlank()
        ) {
            selectFile = selectData[0] as String
        } else {
            finish(inputComponent, callback)
            return
        }

        val cfg = inputComponent.inputBean.sequenceFrameCfg
        if (cfg == null) {
            finish(inputComponent, callback)
            return
        }

        val imageBeanList = inputComponent.getMediaList()
        if (imageBeanList.isNullOrEmpty()) {
            finish(inputComponent, callback)
            return
        }

        if (selectFile.isMp4()) { // 视频拆分成序列帧
            // mapNotNull drops media items whose uri has no path, so there may be fewer sources
            // than media items.
            val inputImageFiles = imageBeanList.mapNotNull {
                it.uri.path
            }
            ThreadUtil.runInBackground {
                processFrames(
                    inputComponent,
                    cfg,
                    inputImageFiles,
                    callback
                )
            }
        } else {
            ThreadUtil.runInBackground {
                // Only the first media item is used; a null uri or path finishes without any work.
                imageBeanList[0].uri?.path?.let { path ->
                    processImage(
                        path, inputComponent,
                        cfg, callback
                    )
                } ?: finishOnThread(inputComponent, callback)
            }
        }
    }

    /**
     * The selected image is first copied byte for byte to the temp file from getOutputFile. That
     * name always ends in .png, whatever the source format.
     */
    private fun processImage(
        selectFile: String,
        inputComponent: InputFrameComponent,
        cfg: SequenceFrameCfg,
        callback: InputCallback?
    ) {
        val outputImageFile = getOutputFile(selectFile, inputComponent)
        // An exception from the copy is treated the same as a copy that returned false.
        val success = try {
            FileHelper.copyFile(selectFile, outputImageFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        // finishOnThread runs when the copy fails, or when it succeeds and replaceFrameFiles
        // returns without throwing.
        if (success) {
            try {
                replaceFrameFiles(outputImageFile, inputComponent, cfg)
                //完成动作
                finishOnThread(inputComponent, callback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            finishOnThread(inputComponent, callback)
        }
    }

    /**
     * Frame i of the template takes source i % selectFiles.size, so sources repeat when there are
     * fewer sources than frames. With 5 frame names and 2 sources, frames 0 to 4 use sources 0, 1,
     * 0, 1, 0.
     */
    private fun processFrames(
        inputComponent: InputFrameComponent,
        cfg: SequenceFrameCfg,
        selectFiles: List<String>,
        callback: InputCallback?
    ) {
        val framePathList = cfg.framePathList
        if (framePathList.isNullOrEmpty() || selectFiles.isEmpty()) {
            finishOnThread(inputComponent, callback)
            return
        }

        // With segmentation on, each source is decoded, re-encoded under the frame's name and then
        // passed to the mask service. The result is written as the frame's mask file.
        if (cfg.venus != SequenceFrameCfg.VENUS_NONE) {
            val fileCount = framePathList.size
            val selectFilesCount = selectFiles.size
            // 需要抠图的
            LOOP1@ for (i in 0 until fileCount) {
                val templateFrameName = framePathList[i]
                val srcFileName = selectFiles[i % selectFilesCount]
                // An empty frame name stops the whole run and finishes; frames written before it
                // stay replaced.
                if (templateFrameName.isEmpty()) {
                    finishOnThread(inputComponent, callback)
                    return
                }

                // 获取第"i"帧原始图路径
                Logger.d(tag, "src:" + srcFileName + ",dst:" + templateFrameName)
                val src = File(srcFileName)
                // The stream is opened through the fragment's activity. If there is no activity or
                // no stream, the run finishes early.
                val inputStream: InputStream? =
                    inputComponent.fragment.activity?.contentResolver?.openInputStream(
                        Uri.fromFile(src)
                    )
                if (inputStream == null) {
                    finishOnThread(inputComponent, callback); return
                }
                val bitmap = BitmapFactory.decodeStream(inputStream)
                // An undecodable source ends the loop; the finish after the loop still runs.
                if (bitmap == null) {
                    closeStream(inputStream)
                    break@LOOP1
                }
                // 备份原始图
                val dist = VideoEditOptions.getResAbsolutePath(
                    inputComponent.inputResourcePath,
                    templateFrameName
                )

                val output = FileOutputStream(dist)
                // The encoding follows the template frame's extension: names ending in .png get
                // PNG, all others JPEG, both at quality 100.
                if (templateFrameName.endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                }
                try {
                    output.flush()
                    output.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // end 备份原始图
                // 抠图
                val newBitmap = applySegmentation(cfg.venus, bitmap)
                // The source bitmap is recycled once the mask is computed, since nothing reads it
                // afterwards.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                // A null mask ends the loop early. This happens when the venus value has no
                // matching service call or the service returns null.
                if (newBitmap == null) {
                    closeStream(inputStream)
                    break@LOOP1
                }
                val newDist = VideoEditOptions.getResAbsolutePath(
                    inputComponent.inputResourcePath,
                    getMaskFile(File(templateFrameName)).absolutePath
                )
                val newOutput = FileOutputStream(newDist)
                newBitmap.compress(Bitmap.CompressFormat.PNG, 100, newOutput)
                try {
                    inputStream.close()
                    newOutput.close()
                    inputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (!newBitmap.isRecycled) {
                    newBitmap.recycle()
                }
            }
            finishOnThread(inputComponent, callback)
        } else {
            // Without segmentation, sources are copied byte for byte to the frame paths and keep
            // their own format whatever the frame's extension; empty source paths are skipped.
            val fileCount = framePathList.size
            val selectFilesCount = selectFiles.size
            // 不需要抠图的
            for (i in 0 until fileCount) {
                val f = framePathList[i]
                val dist = VideoEditOptions.getResAbsolutePath(inputComponent.inputResourcePath, f)
                val src = selectFiles[i % selectFilesCount]
                if (src.isNotEmpty()) {
                    FileHelper.copyFile(src, dist)
                }
            }
            finishOnThread(inputComponent, callback)
        }
    }

    /**
     * Writes one image over every frame name in the config. With VENUS_NONE this is a plain file
     * copy per frame. Otherwise one decoded bitmap is re-encoded for each frame, and a single mask
     * is computed once and written beside each frame.
     */
    private fun replaceFrameFiles(
        srcFile: File,
        inputComponent: InputFrameComponent,
        cfg: SequenceFrameCfg
    ) {
        val framePathList = cfg.framePathList
        if (framePathList.isNullOrEmpty()) return
        if (cfg.venus == SequenceFrameCfg.VENUS_NONE) {
            framePathList.forEach { templateFrameName ->
                val dist = VideoEditOptions.getResAbsolutePath(
                    inputComponent.inputResourcePath,
                    templateFrameName
                )
                // Frames whose resolved path is null or empty are skipped.
                if (!dist.isNullOrEmpty()) FileHelper.copyFile(srcFile.absolutePath, dist)
            }
        } else {
            val inputStream: InputStream? =
                inputComponent.fragment.activity?.contentResolver?.openInputStream(
                    Uri.fromFile(srcFile)
                )
            // Without a stream nothing is written; the caller in processImage then finishes.
            if (inputStream == null) {
                return
            }
            val bitmap = BitmapFactory.decodeStream(inputStream)
            if (bitmap == null) {
                closeStream(inputStream)
                return
            }
            // 备份处理过的原始图
            framePathList.forEach { templateFrameName ->
                val dist = VideoEditOptions.getResAbsolutePath(
                    inputComponent.inputResourcePath,
                    templateFrameName
                )
                // Each frame's write has its own try, so one failure is logged and reported while
                // the remaining frames are still written.
                try {
                    val newOutput = FileOutputStream(dist)
                    // The format follows the source name. In the flow from processImage that name
                    // always ends in ".png".
                    if (srcFile.absolutePath.endsWith(".png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, newOutput)
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, newOutput)
                    }
                    newOutput.flush()
                    newOutput.close()
                } catch (e: Exception) {
                    Logger.d(tag, "img Replace failed")
                    VeServices.getInstance().getExceptionReporter().report(e)
                }
            }
            // end 备份原始图
            // 抠图
            val newBitmap = applySegmentation(cfg.venus, bitmap)
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            if (newBitmap == null) {
                closeStream(inputStream)
                return
            }
            // The same mask bitmap is compressed to every frame's mask file.
            framePathList.forEach { templateFrameName ->
                try {
                    val newDist = VideoEditOptions.getResAbsolutePath(
                        inputComponent.inputResourcePath, getMaskFile(
                            File(templateFrameName)
                        ).absolutePath
                    )
                    val newOutput = FileOutputStream(newDist)
                    newBitmap.compress(Bitmap.CompressFormat.PNG, 100, newOutput)
                    newOutput.flush()
                    newOutput.close()
                } catch (e: Exception) {
                    Logger.d(tag, "replaceHairFile failed")
                    VeServices.getInstance().getExceptionReporter().report(e)
                }
            }
            closeStream(inputStream)
            if (!newBitmap.isRecycled) {
                newBitmap.recycle()
            }
            // end 抠图

        }

    }

    /**
     * Maps the venus mode to the matching image-effect service call. Any other value, VENUS_NONE
     * included, yields null, which both callers treat as "no mask output".
     */
    private fun applySegmentation(venus: Int, bitmap: Bitmap?): Bitmap? = when (venus) {
        SequenceFrameCfg.VENUS_SEGMENT -> VeServices.getInstance().getImageEffectService().fetchSegmentMask(bitmap, false) // 提取人物
        SequenceFrameCfg.VENUS_HAIR -> VeServices.getInstance().getImageEffectService().fetchHair(bitmap, false) // 头发
        SequenceFrameCfg.VENUS_SKY -> VeServices.getInstance().getImageEffectService().fetchSky(bitmap, false) // 天空
        SequenceFrameCfg.VENUS_CLOTHES -> VeServices.getInstance().getImageEffectService().fetchClothes(bitmap, false) // 衣服
        else -> null
    }

    /**
     * The name is cut at the first dot, so a.b.jpg becomes a_mask.png. A name with no dot, or with
     * a dot only at the start, keeps its whole name, so .hidden becomes .hidden_mask.png.
     */
    private fun getMaskFile(file: File): File {
        var originalName = file.name
        var baseName = originalName
        val idx = originalName.indexOf(".")
        if (idx > 0) {
            baseName = originalName.substring(0, idx)
        }
        baseName += "_mask.png"
        return File(file.parentFile, baseName)
    }

    /**
     * Uses the same first-dot rule. The temp name adds a fixed prefix plus the component's width
     * and height, so photo.jpg at 720 by 1280 gives a name ending 720_1280photo.png.
     */
    private fun getOutputFile(original: String, inputComponent: InputFrameComponent): File {
        val originalName = File(original).name
        var baseName = originalName
        val idx = originalName.indexOf(".")
        if (idx > 0) {
            baseName = originalName.substring(0, idx)
        }
        baseName += ".png"

        val outputImageFileName = VideoEditOptions.getResAbsolutePath(
            inputComponent.inputResourcePath,
            "/tmp_img_abc_ttt_" +
                    "${inputComponent.width}_${inputComponent.height}${baseName}"
        )
        return File(outputImageFileName)
    }


    /**
     * Accepts null and logs and swallows close errors, so cleanup does not interrupt the flow.
     */
    private fun closeStream(inputStream: InputStream?) {
        if (inputStream == null) return
        try {
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Work started on a background thread routes its finish through the main thread.
     */
    private fun finishOnThread(inputComponent: InputFrameComponent, callback: InputCallback?) {
        ThreadUtil.runOnMainThread {
            finish(inputComponent, callback)
        }
    }

    /**
     * The suffix is matched case-insensitively with Locale.US, so VIDEO.MP4 counts; null gives
     * false.
     */
    private fun String?.isMp4(): Boolean {
        return this != null && this.lowercase(Locale.US).endsWith(".mp4")
    }
}
