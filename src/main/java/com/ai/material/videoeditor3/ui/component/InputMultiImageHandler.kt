/*
 * Prepares the images for a multi-image template input: each slot in the input bean's multiPath
 * list is paired with a selected image, which is scaled into the slot's resource file. Depending
 * on the slot's flags, it then produces a face landmark file, a segmentation mask, a comic version
 * and a cartoon version. A slot is skipped when its source matches what its first AI task param
 * last recorded, or what handledHistory holds for the same uri, size and target file. Within one
 * execute call, a later slot with the same uri and scaling settings copies an earlier handled
 * slot's outputs instead of regenerating them. Errors are reported to the listener slot by slot,
 * and finish() is called when execute ends.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.commonutil.util.UrlStringUtils
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.ImageEffectService
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.InputMultiBean
import com.yy.bi.videoeditor.utils.recycle
import com.yy.bi.videoeditor.utils.FileUtils
import com.yy.bi.videoeditor.utils.VeImageAutoScaleUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import com.dralavo.log.Logger
import tv.athena.util.RuntimeInfo

/**
 * 多图输入输出模式
 */
class InputMultiImageHandler(
        private val context: Context,
        private val inputResourcePath: String
) : ComponentHandler<InputMultiImageComponent>() {

    companion object {
        private const val TAG = "InputMultiImageHandler"
    }

    /** 记录已经处理过的图片的信息 */
    private val handledHistory = HashMap<String, String>()

    /**
     * 记录一个 Image 已处理过的信息
     * @param uri 源图片 uri
     * @param imageFile 目标文件
     */
    private fun recordHistory(uri: Uri, imageFile: File?) {
        val uriSize: Long = getUriSize(uri)
        // Only a positive source size and a non-empty existing target are recorded, so anything
        // else is a miss in needsHandling. For example, a uri string U of 2048 bytes written to
        // /res/a.jpg of 1500 bytes stores key U_--_2048 with value /res/a.jpg_--_1500.
        if (uriSize > 0 && imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            val key: String = uri.toString() + "_--_" + uriSize
            val value: String = imageFile.absolutePath + "_--_" + imageFile.length()
            handledHistory[key] = value
        }
    }

    /**
     * 同步输入参数信息，判断是否需要处理此图片
     */
    private fun syncInputParam(uri: Uri?, input: InputMultiBean?): Boolean {
        if (uri != null && input != null) {
            val uriSize: Long = getUriSize(uri)
            // The whole chain must hold: a non-empty aiTasks list, and a first task with a
            // non-empty params list. Otherwise the result is false and the image gets processed.
            if (uriSize > 0
                    && input.aiTasks != null
                    && input.aiTasks.size > 0
                    && input.aiTasks[0] != null
                    && input.aiTasks[0].serverInputCfg != null
                    && input.aiTasks[0].serverInputCfg.params != null
                    && input.aiTasks[0].serverInputCfg.params.size > 0) {

                val params = input.aiTasks[0].serverInputCfg.params
                if (params != null) {
                    // Reports loaded only when both the stored path and the stored size equal the
                    // current ones. The param is then overwritten with the current values either
                    // way, so a repeat call with the same uri returns true.
                    val hadLoaded: Boolean = uri.toString() == params[0].inputFilePath && uriSize == params[0].inputFileSize
                    params[0].inputFileSize = uriSize
                    params[0].inputFilePath = uri.toString()
                    params[0].hadLoaded = hadLoaded
                    return hadLoaded
                }
            }
        }
        return false
    }

    /**
     * 判断一个图片是否需要处理
     *
     * 不需要处理有下列几个条件：
     * 1、uri 和上次处理的完全一致，并且目标文件未变
     *
     * @return true需要处理
     */
    private fun needsHandling(uri: Uri, targetFile: File?): Boolean {

        val uriSize: Long = getUriSize(uri)

        // An unknown source size or a missing or empty target always means the image must be
        // processed.
        if (uriSize > 0 && targetFile != null && targetFile.exists() && targetFile.length() > 0) {
            val key: String = uri.toString() + "_--_" + uriSize

            // No entry for this uri and size means it was never recorded, so it is processed.
            val oldValue: String = handledHistory[key] ?: return true

            val newValue: String = targetFile.absolutePath + "_--_" + targetFile.length()
            // A recorded entry still forces reprocessing if the target's absolute path or byte
            // length differs from what was recorded.
            return oldValue != newValue
        }

        return true
    }

    /**
     * 复制文件
     * @return true：成功，表示不需要重新生成
     */
    private fun copyFile(file: File?, dest: File?): Boolean {
        if (file != null && dest != null) {
            try {
                // An IOException is swallowed and turned into false, so callers fall back to
                // generating the file themselves.
                return FileUtils.copyFile(file, dest)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * 复制文件
     */
    private fun copyFilePath(srcPath: String?, destPath: String?): Boolean {
        if (srcPath != null && destPath != null) {
            try {
                return FileUtils.copyFile(srcPath, destPath)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * 获取人脸识别保存文件
     */
    private fun getLandmarkFile(file: File?): File? {
        if (file != null && file.exists()) {
            val parentFile: File? = file.parentFile
            // The landmark file sits beside the image, named from UrlStringUtils.toFileName of the
            // image's full path plus .landmark. Only an existing image yields a file; otherwise
            // the result is null.
            val landmark = parentFile!!.absolutePath + File.separator + UrlStringUtils.toFileName(file.absolutePath) + ".landmark"
            return File(landmark)
        }
        return null
    }

    /**
     * 获取 uri 指向的文件大小
     */
    private fun getUriSize(uri: Uri): Long {
        // For file uris the size on disk is used directly. A zero size, or any other scheme, falls
        // through to a MediaStore SIZE query.
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            val fileSize = FileUtils.getFileSize(uri.path)
            if (fileSize > 0) {
                return fileSize
            }
        }

        val contentResolver = RuntimeInfo.sAppContext.contentResolver

        return try {
            // The return inside use exits getUriSize itself. A null resolver, a null cursor, an
            // empty cursor or any exception gives 0, which callers treat as an unknown size.
            contentResolver?.query(uri, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)?.use { cursor ->
                return if (cursor.moveToFirst()) {
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                } else {
                    0L
                }
            } ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }

    /**
     * 把相对资源地址转化为资源绝对地址
     */
    private fun resolveResPath(resPath: String?): String? {
        // Resolves the relative path against inputResourcePath; the result is nullable and execute
        // unwraps it with !!.
        return VideoEditOptions.getResAbsolutePath(inputResourcePath, resPath)
    }

    /**
     * 获得抠图文件
     * @param imageFile 原图片
     */
    private fun getMaskFile(imageFile: File): File {
        var imageFileName: String = imageFile.name
        // Cuts at the first dot, so a.b.jpg gives a_mask.png. A name with no dot, or one that
        // starts with a dot such as .jpg, keeps the whole name and gives .jpg_mask.png.
        val dotIndex: Int = imageFileName.indexOf(".")
        if (dotIndex > 0) {
            imageFileName = imageFileName.substring(0, dotIndex)
        }
        val maskFileName = "${imageFileName}_mask.png"
        return File(imageFile.parentFile, maskFileName)
    }


    override fun execute(
            inputComponent: InputMultiImageComponent,
            listener: InputHandlerListener,
            modificationCollector: ModificationCollector
    ) {
        // Without a selected-image list, finish() runs at once and no slot is touched.
        val inputBean: InputBean = inputComponent.inputBean
        val selectedImages: List<UriResource> = inputComponent.selectedImages
                ?: run {
                    // 未设置图片，本次录频作废！
                    finish()
                    return
                }

        // 记录每个位置的图片是否已处理，来辅助选择是否要重新计算 mask
        val preHandledIndex = MutableList(inputBean.multiPath.size) { false }

        // Only slots that have a matching selected image are processed; surplus slots or surplus
        // images are ignored.
        val maxIndex = minOf(inputBean.multiPath.size, selectedImages.size)

        // 从视频模板中获取输入图片信息进行处理
        for (index in 0 until maxIndex) {
            val inputMultiBean: InputMultiBean = inputBean.multiPath[index]

            // Because index stays below selectedImages.size, the modulo always yields index
            // itself.
            val selectImage: UriResource = selectedImages[index % selectedImages.size]
            val srcUri: Uri = selectImage.uri

            // 需要转换的目标文件
            val destImageFile = File(resolveResPath(inputMultiBean.path)!!)

            // 判断是否要重新生成图片
            val notNeedRecreate = syncInputParam(srcUri, inputMultiBean) || !needsHandling(srcUri, destImageFile)
            // In the condition above, syncInputParam runs first and always rewrites the bean's
            // stored path and size. needsHandling is consulted only when that returns false.
            if (notNeedRecreate) {
                continue
            }

            // 删除已存在的临时文件
            FileUtils.deleteFile(destImageFile)

            // 先自适应缩放图片
            val targetWidth: Float = if (inputMultiBean.autoScaleFit) inputMultiBean.width.toFloat() else 0f
            // Both targets are 0 unless autoScaleFit is set, and they are passed to scaleImage
            // unchanged.
            val targetHeight: Float = if (inputMultiBean.autoScaleFit) inputMultiBean.height.toFloat() else 0f

            try {
                // 从已生成的信息里获得第一个相同的图片的信息，能用则复用生成的图片
                val preIndex = (0 until index).firstOrNull {
                    // Only earlier slots that completed successfully in this call can qualify. The
                    // first one with the same uri, width, height, scale type and fit flag is
                    // chosen.
                    if (!preHandledIndex[it]) return@firstOrNull false

                    val selectImage2: UriResource = selectedImages[it % selectedImages.size]

                    val preImage: InputMultiBean = inputBean.multiPath[it]

                    selectImage2.uri == srcUri
                            && preImage.width == inputMultiBean.width
                            && preImage.height == inputMultiBean.height
                            && preImage.autoScaleType == inputMultiBean.autoScaleType
                            && preImage.autoScaleFit == inputMultiBean.autoScaleFit
                }
                // A null preIndex leaves every pre* path null, which disables all reuse below.
                val preInputMultiBean: InputMultiBean? = if (preIndex == null) null else inputBean.multiPath[preIndex]
                var preMaskBgPath: String? = preInputMultiBean?.let { resolveResPath(it.path) }
                val preMaskComicStylePath: String? = preInputMultiBean?.let { resolveResPath(it.comic) }
                val preMaskCartoonStylePath: String? = preInputMultiBean?.let { resolveResPath(it.cartoon) }
                // The mask to reuse is derived from the earlier slot's image path, matching where
                // replaceSegmentMask wrote it.
                var preMaskFile = preInputMultiBean?.let { getMaskFile(File(preMaskBgPath!!)) }

                // 缩放模式
                val oldImageScaleType: String? = inputMultiBean.autoScaleType

                // The fill mode comes from the slot's autoScaleType string.
                val fillMode: VeImageAutoScaleUtils.FILL_MODE = VeImageAutoScaleUtils.parseFillMode(oldImageScaleType)

                // The earlier slot's image is copied into the freshly deleted target. With no
                // earlier slot, an empty path or a failed copy, the image is scaled again from the
                // source uri.
                if (preMaskBgPath == null || preMaskBgPath.isEmpty()
                        || !copyFilePath(preMaskBgPath, destImageFile.absolutePath)) {
                    // 未能复用已生成的图片，重新缩放
                    VeImageAutoScaleUtils.scaleImage(srcUri, destImageFile, targetWidth, targetHeight, fillMode)
                }
                // Landmarks are always recomputed from the final target image, whether it was
                // copied or scaled; they are never copied from an earlier slot.
                if (inputMultiBean.needFace) {
                    // 人脸识别
                    replaceLandmarkFile(destImageFile, modificationCollector)
                }

                // 获得缩放后的图
                val newBitmap: Bitmap? = BitmapFactory.decodeFile(destImageFile.absolutePath)

                // If the target cannot be decoded, no mask, comic or cartoon is made, yet the slot
                // is still recorded and marked handled below.
                if (newBitmap != null) {
                    if (inputMultiBean.needSegmentMask) {
                        // 人物抠图
                        Logger.i(TAG, "start segment mask")
                        // Mask reuse needs the earlier mask file to exist. It is copied to the
                        // mask name derived from this slot's own image.
                        val preRet: Boolean = if (preMaskFile == null || !preMaskFile.exists()) {
                            false
                        } else {
                            val copied = copyFile(preMaskFile, getMaskFile(destImageFile))
                            Logger.infoFormat(TAG, "re-use segment mask %s. %s", copied, preMaskFile.absoluteFile)
                            copied
                        }
                        // When there is nothing to reuse or the copy failed, a new mask is
                        // generated from the decoded bitmap.
                        if (!preRet) {
                            replaceSegmentMask(modificationCollector, newBitmap, destImageFile)
                            Logger.infoFormat(TAG, "generate segment mask %s.", destImageFile.absoluteFile)
                        }
                    }

                    // 漫画
                    if (!inputMultiBean.comic.isNullOrEmpty()) {
                        Logger.i(TAG, "start comic")
                        // 漫画保存位置
                        val comicFilePath: String? = resolveResPath(inputMultiBean.comic)
                        // The earlier slot's comic path is null when that slot had no comic. A
                        // null path or a failed copy leads to regeneration.
                        val preRet: Boolean = if (preMaskComicStylePath == null) {
                            false
                        } else {
                            val copied = copyFilePath(preMaskComicStylePath, comicFilePath)
                            Logger.infoFormat(TAG, "re-use comic %s. %s", copied, preMaskComicStylePath)
                            copied
                        }
                        if (!preRet) {
                            replaceComicFile(modificationCollector, newBitmap, comicFilePath!!)
                            Logger.infoFormat(TAG, "generate comic finish %s.", comicFilePath)
                        }
                    }

                    // 卡通
                    if (!inputMultiBean.cartoon.isNullOrEmpty()) {
                        Logger.i(TAG, "start cartoon")
                        // 卡通保存位置
                        val cartoonFilePath: String? = resolveResPath(inputMultiBean.cartoon)
                        // The same reuse-or-generate rule as the comic, applied to the earlier
                        // slot's cartoon path.
                        val preRet: Boolean = if (preMaskCartoonStylePath == null) {
                            false
                        } else {
                            val copied = copyFilePath(preMaskCartoonStylePath, cartoonFilePath)
                            Logger.infoFormat(TAG, "re-use cartoon %s. %s", copied, cartoonFilePath)
                            copied
                        }
                        if (!preRet) {
                            replaceCartoonFile(modificationCollector, newBitmap, cartoonFilePath!!)
                            Logger.infoFormat(TAG, "generate cartoon finish %s.", cartoonFilePath)
                        }
                    }
                    // One decoded bitmap serves all three effects and is freed only after the last
                    // of them.
                    if (!newBitmap.isRecycled) {
                        newBitmap.recycle()
                    }
                }

                // 记录为已生成
                recordHistory(srcUri, destImageFile)
                // These steps run even if an effect failed internally, because the replace methods
                // catch their own write errors.
                modificationCollector.addFileModification(destImageFile, destImageFile)
                // Marking the slot lets later slots with identical settings copy its outputs.
                preHandledIndex[index] = true
            } catch (e: Exception) {
                // Zeroing the stored size stops syncInputParam from matching next time, so the
                // slot is retried. The slot also stays unmarked, so later slots cannot reuse it.
                inputMultiBean.aiTasks?.firstOrNull()?.serverInputCfg?.params?.firstOrNull()?.inputFileSize = 0L
                VeServices.getInstance().exceptionReporter.report(e)
                val msg: String = context.getString(R.string.video_editor_format_image_fail) + "(1)"
                // After the error is reported, the loop moves on to the next slot.
                listener.onError(inputComponent, VideoEditException(msg, e), null)
            }
        }

        // finish() is reached once the loop ends, whether or not any slot failed.
        finish()
    }

    /**
     * 生成卡通
     *
     * @param bitmap 待处理的图
     * @param savePath  卡通保存路径
     */
    private fun replaceCartoonFile(modificationCollector: ModificationCollector, bitmap: Bitmap, savePath: String) {
        val imageEffectService: ImageEffectService = VeServices.getInstance().imageEffectService

        // A null result is only logged, with no toast and no file.
        val result: ImageEffectService.ImageEffectResult? = imageEffectService.fetchCartoon(bitmap)
        if (result == null) {
            Logger.warn(TAG, "replaceCartoonFile fetchCartoon = null")
            return
        }
        val cartoon: Bitmap? = result.bitmap
        // A nonzero code or a missing bitmap posts a toast with the service's message and code on
        // the main thread.
        if (result.code != 0 || cartoon == null) {
            ThreadUtil.getMainHandler().post(CartoonTextRunnable(result))
            Logger.warn(TAG, "replaceCartoonFile fetchCartoon = null")
            return
        }
        try {
            val destFile = File(savePath)
            FileOutputStream(destFile).use { fos ->
                if (savePath.lowercase(Locale.US).endsWith(".png")) {
                    cartoon.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } else {
                    cartoon.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            }
            // The path is reported only after the stream has closed without error.
            modificationCollector.addPathModification(savePath, savePath)
        } catch (e: Exception) {
            Logger.e(TAG, "replaceCartoonFile failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            // The effect bitmap is freed unless the service returned the input itself, which the
            // caller still uses and recycles.
            if (cartoon !== bitmap) {
                recycle(cartoon);
            }
        }
    }

    /**
     * 生成漫画
     *
     * @param bitmap 待处理的图
     * @param savePath  漫画保存路径
     */
    private fun replaceComicFile(modificationCollector: ModificationCollector, bitmap: Bitmap, savePath: String) {
        val imageEffectService: ImageEffectService = VeServices.getInstance().imageEffectService

        // Unlike the cartoon call, there is no result code here: a null bitmap is just logged and
        // nothing is written.
        val comic: Bitmap? = imageEffectService.fetchComic(bitmap)
        if (comic == null) {
            Logger.warn(TAG, "replaceComicFile fetchComic = null")
            return
        }
        try {
            val destFile = File(savePath)
            FileOutputStream(destFile).use { fos ->
                if (savePath.lowercase(Locale.US).endsWith(".png")) {
                    comic.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } else {
                    comic.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
                // The path is reported before the stream closes, so a failure while closing still
                // leaves it recorded.
                modificationCollector.addPathModification(savePath, savePath)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "replaceComicFile failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            if (comic !== bitmap) {
                recycle(comic);
            }
        }
    }

    /**
     * 生成人脸识别临时文件
     *
     * @param imageFile 待处理的图
     */
    private fun replaceLandmarkFile(imageFile: File?, collector: ModificationCollector) {
        // A null or missing image produces no landmark file and no collector entry.
        if (imageFile == null || !imageFile.exists()) {
            return
        }
        try {
            val savePath: String? = getLandmarkFile(imageFile)?.absolutePath
            if (savePath != null) {
                VeServices.getInstance().imageEffectService.detectFaceAndSaveLandmark(imageFile.absolutePath, savePath);
                collector.addPathModification(savePath, savePath);
            }
        } catch (e: Exception) {
            // Failures are logged only; they are not sent to the exception reporter, and no path
            // is recorded.
            Logger.e(TAG, "replaceLandmarkFile failed", e);
        }
    }

    /**
     * 生成人抠图
     * @param imageFile 待处理的图
     */
    private fun replaceSegmentMask(
            modificationCollector: ModificationCollector,
            bitmap: Bitmap,
            imageFile: File
    ) {
        val imageEffectService: ImageEffectService = VeServices.getInstance().imageEffectService
        // A null mask means nothing is written, and execute cannot tell that apart from success.
        val maskBitmap: Bitmap? = imageEffectService.fetchSegmentMask(bitmap, false)
        if (maskBitmap != null) {
            // 写到文件
            val maskFile = getMaskFile(imageFile)
            try {
                // The mask is always PNG, whatever the source format, and sits beside the image
                // under the getMaskFile name.
                FileOutputStream(maskFile).use { fos -> maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos) }
                modificationCollector.addFileModification(maskFile, maskFile)
            } catch (e: Exception) {
                Logger.e(TAG, "replaceSegmentMask failed.", e)
                VeServices.getInstance().exceptionReporter.report(e)
            } finally {
                if (maskBitmap !== bitmap) {
                    recycle(maskBitmap)
                }
            }
        }
    }

    /**
     * Built on a worker thread and run through the main handler; it shows the result message
     * followed by the code in parentheses.
     */
    private class CartoonTextRunnable(private val mResult: ImageEffectService.ImageEffectResult) : Runnable {
        override fun run() {
            VeServices.getInstance().toastService.showToast(mResult.msg + "(" + mResult.code + ")")
        }
    }

}
