/*
 * Turns one picked image into template resource files. execute checks the picked uri and resolves
 * the target path, and can run face detection to write a landmark file. It then decodes the image,
 * scales it to the configured size, can cut it with a template mask, and writes it as PNG or JPEG.
 * The final bitmap then goes through the enabled effect steps, each of which asks the image effect
 * service for a result and writes it out. Every written file is recorded in the
 * ModificationCollector, and failures go to the listener.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.dralavo.commonutil.thread.ThreadUtil
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.utils.decodeFile
import com.yy.bi.videoeditor.utils.decodeUri
import com.yy.bi.videoeditor.utils.recycle
import com.yy.bi.videoeditor.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.dralavo.log.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * inputResourcePath is the base directory that resolvePath uses for every relative path in the
 * template config: the target, the mask and the effect outputs.
 */
class InputImageHandler(val context: Context, val inputResourcePath: String) : ComponentHandler<InputImageComponent>() {

    companion object {
        private const val TAG = "InputImageHandler"
    }

    /**
     * Read only during the mask step of execute, so setSkipMask must be called before execute to
     * have any effect.
     */
    private var skipMask = false

    /**
     * 获取与目标文件同名的 .landmark 文件，目标文件不存在时返回 null
     */
    fun getLandmarkFile(dstFile: File?): File? {
        // For d/photo.jpg this gives d/photo.landmark. A missing dstFile gives null, so no
        // landmark path can be formed.
        if (dstFile != null && dstFile.exists()) {
            return File(dstFile.parentFile, dstFile.nameWithoutExtension + ".landmark")
        }
        return null
    }

    /**
     * finish() is called only on three paths: a null uri, an unresolvable path, and full success.
     * Face failure, mask failure, decode failure and caught exceptions report to the listener and
     * return without calling finish().
     */
    override fun execute(inputComponent: InputImageComponent, listener: InputHandlerListener, modificationCollector: ModificationCollector) {
        val inputBean = inputComponent.inputBean

        val inputUri = inputComponent.imageUri
        // A missing uri or uri path counts as nothing to do, so the method finishes without
        // raising an error.
        if (inputUri == null || inputUri.path == null) {
            Logger.i(TAG, "inputUri is null")
            finish()
            return
        }

        // A null result means the template's path could not be resolved, which is reported as a
        // config error.
        val targetPath = resolvePath(inputBean.path)

        if (targetPath == null) {
            listener.onError(inputComponent, VideoEditException("inputList config error, check $.path",
                "inputList config error, check $.path"), null)
            finish()
            return
        }

        Logger.i(TAG, "targetPath=$targetPath")

        val needFace = inputBean.needFace
        if (needFace) {
            // This runs before the target is deleted, so a landmark file can only be formed when
            // the target file already exists. When it does not exist, isDetect is false and the
            // case is handled the same as no face found.
            val landmarkFile = getLandmarkFile(File(targetPath))
            val isDetect = if (landmarkFile != null) {
                // Detection reads the picked image straight from the uri path and writes the
                // landmarks to landmarkFile. It returns whether that succeeded.
                VeServices.getInstance().imageEffectService.detectFaceAndSaveLandmark(inputUri.path, landmarkFile.absolutePath)
            } else {
                false
            }
            if (!isDetect) {
                val title = context.getString(R.string.video_editor_video_face_image_invalid)
                listener.onError(inputComponent, VideoEditException(title, "face not detect"), object : RetryListener {
                    override fun onRetry() {
                        // The retry must reopen the picker on the main thread, so it launches a
                        // coroutine on Dispatchers.Main.
                        GlobalScope.launch(Dispatchers.Main) {
                            inputComponent.startImagePicker()
                        }
                    }
                }) //不上报
                return
            }
            landmarkFile?.let {
                // The landmark file is recorded with itself as both source and target, the same
                // pattern used for every file this class writes.
                modificationCollector.addFileModification(it, it)
            }
        }

        val dstReferenceFile = File(targetPath)
        // Any old file at the target is deleted, and its parent directory is created in case it
        // does not exist yet.
        FileUtils.deleteFile(dstReferenceFile)
        FileUtils.makeDirs(dstReferenceFile.parentFile)


        val decoded = decodeUri(context, inputUri)
        if (decoded != null) {
            var inputBitmap: Bitmap = decoded
            // The image is rescaled only when its size differs from the config. For example, a
            // 1080x1920 decode against a 720x1280 config is scaled without filtering. The identity
            // check keeps the bitmap from being recycled in the case where createScaledBitmap
            // hands back the same instance.
            if (inputBitmap.width != inputBean.width || inputBitmap.height != inputBean.height) {
                var resultBitmap = Bitmap.createScaledBitmap(inputBitmap, inputBean.width, inputBean.height, false)
                if (inputBitmap != resultBitmap) {
                    recycle(inputBitmap)
                }
                inputBitmap = resultBitmap
            }
            try {
                FileOutputStream(dstReferenceFile).use { outputStream ->
                    if (!skipMask && !(inputBean.mask.isNullOrEmpty())) {
                        // The mask path is resolved against inputResourcePath in the same way as
                        // the target.
                        val maskPath = resolvePath(inputBean.mask)!!
                        val maskFile = File(maskPath)
                        val maskBitmap = decodeFile(context, maskFile)
                        if (maskBitmap == null) {
                            val title = context.getString(R.string.video_editor_mask_image_invalid)
                            val message = "Mask Image is invalid!${maskFile.absolutePath}"
                            val error = VideoEditException(title, message)
                            listener.onError(inputComponent, error, null)
                            VeServices.getInstance().exceptionReporter.report(error)
                            // This return leaves execute from inside use, so the stream is closed
                            // and finish() is never called.
                            return
                        }
                        // applyMask always builds a new bitmap. Both the mask and the pre-mask
                        // input are recycled unless one of them is the result.
                        val newBitmap = applyMask(inputBitmap, maskBitmap)
                        if (maskBitmap != newBitmap) {
                            recycle(maskBitmap)
                        }
                        if (inputBitmap != newBitmap) {
                            recycle(inputBitmap)
                        }
                        inputBitmap = newBitmap
                    }
                    // pathExtension is compared with the leading dot and without regard to case,
                    // so ".PNG" gives PNG. Any other extension gives JPEG at quality 100.
                    if (".png".equals(inputBean.pathExtension(), ignoreCase = true)) {
                        inputBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    } else {
                        inputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    }
                    outputStream.flush()
                    // The file is recorded only after the bitmap has been compressed and flushed.
                    modificationCollector.addFileModification(dstReferenceFile, dstReferenceFile)
                }
                // The effect steps run after the stream is closed, on the final scaled and masked
                // bitmap, in a fixed order. Segment mask and cat/dog mask both write
                // <name>_mask.png next to the target, so when both flags are set the cat/dog
                // result is the file left on disk.
                if (inputBean.needSegmentMask) {
                    replaceSegmentMask(modificationCollector, inputBitmap, dstReferenceFile)
                }
                if (inputBean.needCatDogMask) {
                    replaceCatDogMask(modificationCollector, inputBitmap, dstReferenceFile)
                }
                // Each effect step catches its own write failures. Only exceptions thrown outside
                // those blocks reach the catch below.
                if (!inputBean.hair.isNullOrEmpty()) {
                    replaceHair(modificationCollector, inputBitmap, resolvePath(inputBean.hair)!!)
                }
                if (!inputBean.sky.isNullOrEmpty()) {
                    replaceSky(modificationCollector, inputBitmap, resolvePath(inputBean.sky)!!)
                }
                if (!inputBean.clothes.isNullOrEmpty()) {
                    replaceClothes(modificationCollector, inputBitmap, resolvePath(inputBean.clothes)!!)
                }
                if (!inputBean.comic.isNullOrEmpty()) {
                    replaceComic(modificationCollector, inputBitmap, resolvePath(inputBean.comic)!!)
                }
                if (!inputBean.cartoon.isNullOrEmpty()) {
                    replaceCartoon(modificationCollector, inputBitmap, resolvePath(inputBean.cartoon)!!)
                }
                // All effect steps have returned by this point, so the shared input bitmap can be
                // recycled after finish().
                finish()
                recycle(inputBitmap)
            } catch (e: Exception) {
                Logger.i(TAG, "handleBySelf Failed")
                VeServices.getInstance().exceptionReporter.report(e)
                val title = context.getString(R.string.video_editor_copy_image_fail)
                listener.onError(inputComponent, VideoEditException(title, e), null)
                return
            }
        } else {
            // decodeUri returned null, so no image could be read from the uri.
            val title = context.getString(R.string.video_editor_copy_image_failed)
            val message = "Copy Image failed from $inputUri, InputStream is null"
            val error = VideoEditException(title, message)
            listener.onError(inputComponent, error, null)
            VeServices.getInstance().exceptionReporter.report(error)
        }
    }

    /**
     * The result has the source's size. The mask is drawn unscaled at (0,0), so a 50x50 mask on a
     * 100x100 source only affects the top-left quadrant. Where mask alpha is 255 the source pixel
     * is cleared, and where it is 128 about half of the source alpha remains.
     */
    fun applyMask(source: Bitmap, mask: Bitmap): Bitmap {
        val paint = Paint()
        paint.isAntiAlias = true
        val newBitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(source, 0f, 0f, paint)
        // DST_OUT：按 mask 的不透明区域抠掉原图
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        return newBitmap
    }


    fun resolvePath(relativePath: String?): String? {
        // A null result is treated by execute as a template config error.
        return VideoEditOptions.getResAbsolutePath(inputResourcePath, relativePath)
    }

    /**
     * Unlike the other effect steps, the service returns a result object with a code and a
     * message. A nonzero code or a missing bitmap shows a toast on the main thread instead of
     * writing a file. Write failures are only logged at debug level and are not reported.
     */
    fun replaceCartoon(modificationCollector: ModificationCollector, bitmap: Bitmap, resourceFilePath: String) {
        val result = VeServices.getInstance().imageEffectService.fetchCartoon(bitmap)
        if (result == null) {
            Logger.i(TAG, "replaceCartoonFile fetchCartoon = null")
            return
        }
        val cartoonBitmap = result.bitmap
        if (result.code != 0 || cartoonBitmap == null) {
            // 在主线程提示失败原因
            ThreadUtil.getMainHandler().post(ShowCartoonInfoTask(result))
            Logger.i(TAG, "replaceCartoonFile fetchCartoon = null")
            return
        }
        try {
            FileUtils.deleteFile(resourceFilePath)
            FileOutputStream(resourceFilePath).use { fos ->
                if (resourceFilePath.lowercase(Locale.US).contains(".png")) {
                    cartoonBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } else {
                    cartoonBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            }
            modificationCollector.addPathModification(resourceFilePath, resourceFilePath)
        } catch (e: Exception) {
            Logger.d(TAG, "replaceCartoonFile failed")
        } finally {
            // The fetched bitmap is recycled in finally unless the service returned the input
            // itself, which the caller still uses for the later steps.
            if (cartoonBitmap != bitmap) {
                recycle(cartoonBitmap)
            }
        }
    }


    /**
     * The result is always written as a PNG named <name>_mask.png beside dstFile. For d/photo.jpg
     * that is d/photo_mask.png. It is recorded as a File modification, while hair, sky, clothes,
     * comic and cartoon record a path string.
     */
    fun replaceCatDogMask(modificationCollector: ModificationCollector, bitmap: Bitmap, dstFile: File) {
        val mask = VeServices.getInstance().imageEffectService.fetchCatDogMask(bitmap, false)
        if (mask == null) {
            Logger.i(TAG, "replaceCatDogMask fetchCatDogMask = null")
            return
        }
        val maskFileName = dstFile.nameWithoutExtension + "_mask.png"
        val maskFile = File(dstFile.parentFile, maskFileName)
        try {
            FileUtils.makeDirs(maskFile.parentFile)
            FileOutputStream(maskFile).use { outputStream ->
                mask.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            modificationCollector.addFileModification(maskFile, maskFile)
        } catch (e: Exception) {
            Logger.e(TAG, "replaceCatDogMask failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            if (mask != bitmap) {
                recycle(mask)
            }
        }
    }

    /**
     * The output is always written as PNG, whatever extension resourceFilePath has.
     */
    fun replaceClothes(modificationCollector: ModificationCollector, bitmap: Bitmap, resourceFilePath: String) {
        val clothesBitmap = VeServices.getInstance().imageEffectService.fetchClothes(bitmap, false)
        if (clothesBitmap == null) {
            Logger.i(TAG, "replaceClothesFile fetchClothes = null")
            return
        }
        try {
            FileUtils.deleteFile(resourceFilePath)
            FileOutputStream(resourceFilePath).use { fos ->
                clothesBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            modificationCollector.addPathModification(resourceFilePath, resourceFilePath)
        } catch (e: Exception) {
            Logger.e(TAG, "replaceClothesFile failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            if (clothesBitmap != bitmap) {
                recycle(clothesBitmap)
            }
        }
    }

    /**
     * The modification is recorded inside use, before the stream closes. Failures are only logged
     * at debug level.
     */
    fun replaceComic(modificationCollector: ModificationCollector, bitmap: Bitmap, resourceFilePath: String) {
        val comicBitmap = VeServices.getInstance().imageEffectService.fetchComic(bitmap)
        if (comicBitmap == null) {
            Logger.i(TAG, "replaceComicFile fetchComic = null")
            return
        }
        try {
            FileUtils.deleteFile(resourceFilePath)
            FileOutputStream(resourceFilePath).use { fos ->
                if (resourceFilePath.lowercase(Locale.US).contains(".png")) {
                    comicBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                } else {
                    comicBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
                modificationCollector.addPathModification(resourceFilePath, resourceFilePath)
            }
        } catch (e: Exception) {
            Logger.d(TAG, "replaceComicFile failed")
        } finally {
            if (comicBitmap != bitmap) {
                recycle(comicBitmap)
            }
        }
    }


    /**
     * Same flow as replaceSky: fetch, overwrite resourceFilePath as PNG, record it, and report any
     * failure.
     */
    fun replaceHair(modificationCollector: ModificationCollector, bitmap: Bitmap, resourceFilePath: String) {
        val hairBitmap = VeServices.getInstance().imageEffectService.fetchHair(bitmap, false)
        if (hairBitmap == null) {
            Logger.i(TAG, "replaceHairFile fetchHair = null")
            return
        }
        try {
            FileUtils.deleteFile(resourceFilePath)
            FileOutputStream(resourceFilePath).use { fos ->
                hairBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            modificationCollector.addPathModification(resourceFilePath, resourceFilePath)
        } catch (e: Exception) {
            Logger.e(TAG, "replaceHairFile failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            if (hairBitmap != bitmap) {
                recycle(hairBitmap)
            }
        }
    }

    /**
     * Same file naming and recording as replaceCatDogMask. It uses the segmentation result in
     * place of the cat/dog mask.
     */
    fun replaceSegmentMask(modificationCollector: ModificationCollector, bitmap: Bitmap, dstFile: File) {
        val mask = VeServices.getInstance().imageEffectService.fetchSegmentMask(bitmap, false)
        if (mask == null) {
            Logger.i(TAG, "replaceSegmentMask fetchSegmentMask = null")
            return
        }
        val maskFileName = dstFile.nameWithoutExtension + "_mask.png"
        val maskFile = File(dstFile.parentFile, maskFileName)
        try {
            FileUtils.makeDirs(maskFile.parentFile)
            FileOutputStream(maskFile).use { outputStream ->
                mask.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            modificationCollector.addFileModification(maskFile, maskFile)
        } catch (e: Exception) {
            Logger.e(TAG, "replaceSegmentMask failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            if (mask != bitmap) {
                recycle(mask)
            }
        }
    }

    /**
     * A null result leaves resourceFilePath untouched. Otherwise the old file is deleted first and
     * replaced by a PNG.
     */
    fun replaceSky(modificationCollector: ModificationCollector, bitmap: Bitmap, resourceFilePath: String) {
        val skyBitmap = VeServices.getInstance().imageEffectService.fetchSky(bitmap, false)
        if (skyBitmap == null) {
            Logger.i(TAG, "replaceSkyFile fetchSky = null")
            return
        }
        try {
            FileUtils.deleteFile(resourceFilePath)
            FileOutputStream(resourceFilePath).use { fos ->
                skyBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            modificationCollector.addPathModification(resourceFilePath, resourceFilePath)
        } catch (e: Exception) {
            Logger.e(TAG, "replaceSkyFile failed", e)
            VeServices.getInstance().exceptionReporter.report(e)
        } finally {
            if (skyBitmap != bitmap) {
                recycle(skyBitmap)
            }
        }
    }

    /**
     * 是否忽略模板配置的mask
     */
    fun setSkipMask(skipMask: Boolean) {
        // Takes effect on the next execute call, and stays set for every later call until it is
        // changed.
        this.skipMask = skipMask
    }
}
