/*
 * Copies each input file in the component's videoPaths to the output path of the multiCameraInfo
 * entry at the same index, inside the template resources. When a jpg goes to a png output and the
 * entry asks for alpha, the image is redrawn with near-white pixels left transparent; otherwise
 * the file is copied unchanged. A failure is reported to the listener and ends handle without
 * finishing, while success ends in finish. The public mainHandler and converter are shared with
 * the GIF conversion callback, which releases and clears converter on the main thread.
 */
package com.yy.bi.videoeditor.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.util.MediaTranscoder
import com.dralavo.log.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class InputOpenCameraHandler(
    private val context: Context,
    inputResourcePath: String
) : BaseInputHandler<InputOpenCameraComponent>() {

    private val resourcePath: String = inputResourcePath

    /**
     * A main-looper handler that the conversion callback uses to post its results.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns everything after the first dot, so clip.final.jpg gives final.jpg, which does not
     * match "jpg". A name with no dot, or only a leading dot, gives null.
     */
    fun getFileExtension(fileName: String): String? {
        val idx = fileName.indexOf(".")
        var extension: String? = null
        if (idx > 0) {
            extension = fileName.substring(idx + 1)
        }
        return extension
    }

    /**
     * Both checks ignore case, and a null extension never matches.
     */
    private fun isJpgToPng(inputFile: File, outputFile: File): Boolean {
        return getFileExtension(inputFile.name).equals("jpg", ignoreCase = true)
                && getFileExtension(outputFile.name).equals("png", ignoreCase = true)
    }

    /**
     * Not assigned in this class; the conversion callback releases it and sets it back to null.
     */
    var converter: MediaTranscoder? = null

    private fun convertJpgToPng(inputFile: File, outputFile: File) {
        val origin = BitmapFactory.decodeFile(inputFile.absolutePath, BitmapFactory.Options())
        // An image that cannot be decoded is copied as-is.
        if (origin == null) {
            com.yy.bi.videoeditor.utils.FileUtils.copyFile(inputFile, outputFile)
            return
        }
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel left unset stays clear.
        val output = Bitmap.createBitmap(
            origin.width,
            origin.height,
            Bitmap.Config.ARGB_8888
        )
        // This is a per-pixel getPixel/setPixel loop, so its cost grows with width times height.
        for (x in 0 until output.width) {
            for (y in 0 until output.height) {
                val oColor = origin.getPixel(x, y)
                val r = Color.red(oColor)
                val g = Color.green(oColor)
                val b = Color.blue(oColor)
                // A pixel with all three channels above 240, e.g. (245, 250, 241), is left
                // transparent. The pixel (245, 250, 240) is copied, because blue is not above 240.
                if (r > 240 && g > 240 && b > 240) {
                    // 接近白色的像素保持透明
                } else {
                    output.setPixel(x, y, oColor)
                }
            }
        }

        var fOut: OutputStream? = null
        try {
            fOut = FileOutputStream(outputFile)
            // A false result from compress becomes an IOException, so it takes the same copy
            // fallback as a write error.
            if (!output.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                throw IOException("compress png failed")
            }
        } catch (e: Exception) {
            // If writing fails, a plain copy is tried instead, and a failure of that copy is
            // thrown to the caller.
            try {
                com.yy.bi.videoeditor.utils.FileUtils.copyFile(inputFile, outputFile)
            } catch (copyError: Exception) {
                Logger.e("InputOpenCameraHandler", "jpg2Png fail", e)
                throw copyError
            }
            Logger.e("InputOpenCameraHandler", "jpg2Png fail", e)
        } finally {
            fOut?.close()
        }
    }

    /**
     * 1 . 需要透明通道且 jpg --> png 时去掉白色背景，否则 copy 文件
     * 2 . jpg --> png
     */
    override fun handle(inputComponent: InputOpenCameraComponent, listener: InputCallback) {
        val bean = inputComponent.inputBean
        val videoList = inputComponent.videoPaths
        // No input paths means there is nothing to copy, so finish right away.
        if (videoList.isEmpty()) {
            finish(inputComponent, listener)
            return
        }

        // Each camera entry pairs with the video at the same index. The chain goes on once, after
        // the last entry, or stops at the first failed copy.
        bean.multiCameraInfo?.forEachIndexed { index, multiCameraInfo ->
            val finalOutputFile = File(
                VideoEditOptions.getResAbsolutePath(
                    resourcePath, multiCameraInfo.outputPath
                )
            )

            // create if the directory is not exists
            com.dralavo.commonutil.util.FileUtils.ensureParentDirs(finalOutputFile)

            // getOrNull sends camera entries beyond the list's length into the skip below instead
            // of throwing.
            val inputVideoPath = videoList.getOrNull(index)
            // A missing or empty path skips this output file.
            if (inputVideoPath == null || inputVideoPath == "") {
                return@forEachIndexed
            } else {
                val inputVideoFile = File(inputVideoPath)
                val isJpg2Png = isJpgToPng(
                    inputFile = inputVideoFile,
                    outputFile = finalOutputFile
                )
                // Alpha is made only for jpg-to-png pairs. A png output without needAlpha gets a
                // plain byte copy of the jpg content under a png name.
                if (isJpg2Png && multiCameraInfo.needAlpha) {
                    try {
                        convertJpgToPng(inputFile = inputVideoFile, outputFile = finalOutputFile)
                    } catch (e: Exception) {
                        listener.onFail(
                            inputComponent,
                            VideoEditException(
                                context.getString(R.string.video_editor_copy_video_fail),
                                e
                            )
                        )
                        // This return leaves handle itself, not just the loop step, so finish is
                        // not called after a failure.
                        return
                    }
                } else {
                    // A false result means copyInputFile has already reported the failure to the
                    // listener.
                    if (!copyInputFile(
                        inputComponent,
                        listener,
                        bean,
                        inputVideoFile,
                        finalOutputFile
                    )) return
                }
            }
        }
        // Also reached when multiCameraInfo is null, which finishes without any copies.
        finish(inputComponent, listener)
    }

    /**
     * Returns true after a successful copy. Otherwise it reports one onFail whose message suffix
     * names the failure kind: (1) file not found, (2) another I/O error, (3) anything else. The
     * FileNotFoundException catch must stay ahead of IOException, its superclass, or it would
     * never be reached.
     */
    private fun copyInputFile(
        inputComponent: InputOpenCameraComponent,
        listener: InputCallback,
        bean: InputBean,
        inputVideoFile: File,
        finalOutputVideoFile: File
    ): Boolean {
        try {
            //just do copy file, no need convert
            com.yy.bi.videoeditor.utils.FileUtils.copyFile(inputVideoFile, finalOutputVideoFile)
            return true
        } catch (fe: FileNotFoundException) {
            listener.onFail(
                inputComponent,
                VideoEditException(
                    context.getString(R.string.video_editor_copy_video_fail) + "(" + 1 + ")",
                    fe
                )
            )
        } catch (e1: IOException) {
            listener.onFail(
                inputComponent,
                VideoEditException(
                    context.getString(R.string.video_editor_copy_video_fail) + "(" + 2 + ")",
                    e1
                )
            )
        } catch (e2: Exception) {
            listener.onFail(
                inputComponent,
                VideoEditException(
                    context.getString(R.string.video_editor_copy_video_fail) + "(" + 3 + ")",
                    e2
                )
            )
        }
        return false
    }
}
