/*
 * Rescales an image from a URI into an output file at a target size, laying it over a background
 * according to a fill mode. scaleImage reads only the source bounds first. A small source with no
 * target size is copied byte for byte. Otherwise Glide decodes it with its width capped at 1500.
 * When both target dimensions are positive, the image is drawn onto a canvas of exactly that size:
 * a background scaled to cover the canvas, then the image either fitted inside it, cropped to
 * cover it, or shifted toward the largest detected face. The result is encoded in a format chosen
 * from the file extension and returned to Glide's bitmap pool.
 */
package com.yy.bi.videoeditor.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.venus.Venus
import com.yy.bi.videoeditor.interfaces.VeServices
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.abs
import com.dralavo.log.Logger
import tv.athena.util.RuntimeInfo

class VeImageAutoScaleUtils {

    /**
     * 填充模式
     */
    enum class FILL_MODE {
        FIT_CENTER,         // 保持长宽比,不足区域用黑色填充
        FIT_TOP,            // 保持长宽比,不足区域用黑色填充,内容居上显示
        FIT_BOTTOM,         // 保持长宽比,不足区域用黑色填充,内容居下显示
        FIT_CENTER_WHITE,   // 保持长宽比,不足区域用白色填充
        FIT_TOP_WHITE,      // 保持长宽比,不足区域用白色填充,内容居上显示
        FIT_BOTTOM_WHITE,   // 保持长宽比,不足区域用白色填充,内容居下显示
        FILL_BLUR,          // 保持长宽比,不足区域用图像模糊后填充
        FILL_CENTER,        // 截取中心区域,不管比例,以填满窗口
        FILL_FACE           // 智能截取中心区域中带有人脸的部分,不管比例,以填满窗口
    }

    companion object ScaleHelper {

        /**
         * 从人脸识别结果中得到最大人脸位置
         */
        private fun toFaceRect(width: Int, height: Int, faces: Array<Venus.VN_FaceFrameData>): Rect {
            // Starts empty with area 0, so the first valid face always wins; because the
            // comparison is strict, a later face of equal area does not replace it.
            val out = Rect()
            faces.forEach { item ->
                item.faceRect?.let {
                    // The four values are treated as left, top, right and bottom in fractions of
                    // the image size; entries of any other length skip to the next face.
                    if (it.size != 4)
                        return@forEach
                    val left = it[0] * width
                    val top = it[1] * height
                    val right = it[2] * width
                    val bottom = it[3] * height

                    val faceArea = (right - left) * (bottom - top)
                    val rectArea = out.width() * out.height()
                    if (faceArea > rectArea) {
                        out.set(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                    }
                }
            }
            // Stays empty when no face has positive area; adjustCropToFace checks for a zero width
            // or height.
            return out
        }

        /**
         * 校正截取的内容,保证人脸在中间
         */
        private fun adjustCropToFace(src: Bitmap, crop: Rect): Rect {
            val veServices = VeServices.getInstance()
            // Runs landmark detection on the decoded image; any result that is not a
            // VN_FaceFrameDataArr leaves the crop unchanged.
            val face = veServices.venus.getLandmarks(src)
            if (face is Venus.VN_FaceFrameDataArr) {
                if (face.faceCount == 0) return crop
                val faceRect = toFaceRect(src.width, src.height, face.faceItemArr)
                if (faceRect.width() == 0 || faceRect.height() == 0) return crop

                //计算人脸大小在新图片上的比例
                val ratio = crop.width() * 1.0f / src.width
                faceRect.set((faceRect.left * ratio).toInt(), (faceRect.top * ratio).toInt(),
                        (faceRect.right * ratio).toInt(), (faceRect.bottom * ratio).toInt())

                val faceX = faceRect.centerX()
                val faceY = faceRect.centerY()
                // x and y are the face centre in canvas coordinates; dx and dy are the shift that
                // would bring it to the crop centre.
                val x = faceX + crop.left
                val y = faceY + crop.top
                val cx = crop.centerX()
                val cy = crop.centerY()
                var dx = cx - x
                var dy = cy - y
                // The shift is limited to the crop's overhang. With crop.left -250, a wanted dx of
                // 400 becomes 250, which moves the crop's left edge to 0 and stops the image edge
                // from entering the canvas. A crop with left 0 cannot move horizontally.
                if (dx > 0 && abs(dx) > abs(crop.left)) {
                    dx = abs(crop.left)
                } else if (dx < 0 && abs(dx) > abs(crop.left)) {
                    dx = -abs(crop.left)
                }
                if (dy > 0 && abs(dy) > abs(crop.top)) {
                    dy = abs(crop.top)
                } else if (dy < 0 && abs(dy) > abs(crop.top)) {
                    dy = -abs(crop.top)
                }
                // Reuses faceRect as the returned, shifted copy of crop; the size stays the same.
                faceRect.set(crop.left + dx, crop.top + dy, crop.right + dx, crop.bottom + dy)
                return faceRect
            }
            return crop
        }

        /**
         * 转换拉伸模式
         */
        @JvmStatic
        fun parseFillMode(s: String?): FILL_MODE {
            // The match is case-sensitive. Unknown or missing strings fall back to FILL_CENTER.
            return when (s) {
                "fitCenter" -> FILL_MODE.FIT_CENTER
                "fitTop" -> FILL_MODE.FIT_TOP
                "fitBottom" -> FILL_MODE.FIT_BOTTOM
                "fitCenterWhite" -> FILL_MODE.FIT_CENTER_WHITE
                "fitTopWhite" -> FILL_MODE.FIT_TOP_WHITE
                "fitBottomWhite" -> FILL_MODE.FIT_BOTTOM_WHITE
                "fillBlur" -> FILL_MODE.FILL_BLUR
                "fillCenter" -> FILL_MODE.FILL_CENTER
                "fillFace" -> FILL_MODE.FILL_FACE
                else -> FILL_MODE.FILL_CENTER
            }
        }

        /**
         * 转换压缩格式
         */
        @Suppress("FoldInitializerAndIfToElvis")
        private fun toCompressFormat(fileName: String): Bitmap.CompressFormat? {
            // The caller passes File.extension, which has no dot and is empty for extensionless
            // names. The match is case-sensitive, so "PNG" also yields null, and the caller then
            // falls back to PNG.
            if (fileName.isEmpty()) return null
            return if (fileName.endsWith("png")) {
                Bitmap.CompressFormat.PNG
            } else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
                Bitmap.CompressFormat.JPEG
            } else if (fileName.endsWith("webp")) {
                Bitmap.CompressFormat.WEBP
            } else {
                null
            }
        }

        /**
         * 缩放处理图片
         * @param inputUri 要处理的图片的URI,必须指向真实文件
         * @param outputFile 输出文件,要求所在文件夹必须存在
         * @param width 输出宽度
         * @param height 输出高度
         * @param fillMode 填充模式
         *
         */
        @JvmStatic
        @Throws(Exception::class)
        fun scaleImage(inputUri: Uri, outputFile: File, width: Float, height: Float, fillMode: FILL_MODE) {
            // Declared outside try so the finally block can close whichever streams were opened.
            var bis: BufferedInputStream? = null
            var bos: BufferedOutputStream? = null
            var inputStream: InputStream? = null

            try {
                val context = RuntimeInfo.sAppContext

                // If the resolver returns null, !! throws a NullPointerException, which the outer
                // catch logs.
                bis = BufferedInputStream(context.contentResolver.openInputStream(inputUri)!!)
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true

                // A bounds-only decode consumes the stream, so it is closed and the URI is opened
                // again for the real read.
                BitmapFactory.decodeStream(bis, null, options)
                bis.close()
                var srcWidth = options.outWidth
                var srcHeight = options.outHeight
                // Only when the source is under 1500 in both dimensions and both target sizes are
                // 0 are the original bytes copied. The output then keeps the source encoding
                // whatever its extension.
                if (srcWidth < 1500 && srcHeight < 1500 && width == 0.0f && height == 0.0f) {
                    //如果图片大小小于1500, 且目标大小为0, 则不缩放
                    inputStream = context.contentResolver.openInputStream(inputUri)
                    bos = BufferedOutputStream(FileOutputStream(outputFile))
                    FileUtils.copy(inputStream, bos)
                } else {
                    // Caps width at 1500 and keeps the aspect ratio: 3000x2000 → 1500x1000. Height
                    // alone is not capped, so 1000x4000 stays as it is.
                    if (srcWidth > 1500) {
                        srcHeight = (srcHeight / (srcWidth.toFloat() / 1500)).toInt()
                        srcWidth = 1500
                    }

                    // Both caches are skipped, so each call decodes afresh. get() blocks until
                    // decoding finishes, so scaleImage must run off the main thread.
                    var image = Glide.with(context)
                            .asBitmap()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .load(inputUri)
                            .submit(srcWidth, srcHeight)
                            .get()
                    //目标大小都大于0时才处理
                    if (width > 0.0f && height > 0.0f) {
                        // The background has the image's size: a solid black or white bitmap, or a
                        // blurred copy for FILL_BLUR.
                        val bgBitmap = when (fillMode) {
                            FILL_MODE.FIT_CENTER, FILL_MODE.FIT_TOP, FILL_MODE.FIT_BOTTOM, FILL_MODE.FILL_CENTER, FILL_MODE.FILL_FACE -> {
                                //保持比例,背景黑色
                                BitmapUtil.createSolidBitmap(Color.BLACK, image.width, image.height)
                            }
                            FILL_MODE.FIT_CENTER_WHITE, FILL_MODE.FIT_TOP_WHITE, FILL_MODE.FIT_BOTTOM_WHITE -> {
                                //保持比例,背景白色
                                BitmapUtil.createSolidBitmap(Color.WHITE, image.width, image.height)
                            }
                            FILL_MODE.FILL_BLUR -> {
                                //保持比例,背景图像模糊
                                BitmapUtil.blur(image, 1.0f, 10.0f)
                            }
                        }

                        // New Bitmap and Canvas
                        val dstBitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
                        val dstCanvas = Canvas(dstBitmap)

                        //新图片的背景
                        val bgDstRect = if (bgBitmap!!.width >= bgBitmap.height) {
                            var bgWidth = width
                            var bgHeight = height

                            val ratio = height / bgBitmap.height
                            val bgRatioWidth = bgBitmap.width * ratio
                            if (bgRatioWidth < bgWidth) {
                                bgHeight = height * width / bgRatioWidth
                            } else {
                                bgWidth = ratio * bgBitmap.width
                            }
                            val bgSpaceX = ((width - bgWidth) / 2).toInt()
                            val bgSpaceY = ((height - bgHeight) / 2).toInt()
                            Rect(bgSpaceX, bgSpaceY, bgSpaceX + bgWidth.toInt(), bgSpaceY + bgHeight.toInt())
                        } else {
                            var bgWidth = width
                            var bgHeight = height

                            val ratio = width / bgBitmap.width
                            val bgRatioHeight = bgBitmap.height * ratio
                            if (bgRatioHeight < bgHeight) {
                                bgWidth = width * height / bgRatioHeight
                            } else {
                                bgHeight = ratio * bgBitmap.height
                            }
                            val bgSpaceX = ((width - bgWidth) / 2).toInt()
                            val bgSpaceY = ((height - bgHeight) / 2).toInt()
                            Rect(bgSpaceX, bgSpaceY, bgSpaceX + bgWidth.toInt(), bgSpaceY + bgHeight.toInt())
                        }

                        // Fits the bitmap inside the canvas, centred, leaving bars. Canvas
                        // 720x1280, bitmap 1500x1000: ratio 0.48 gives 720x480 at (0,400,720,880).
                        val imageDstRect = if (bgBitmap.width >= bgBitmap.height) {
                            var imageWidth = width
                            var imageHeight = height

                            val ratio = width / bgBitmap.width
                            val bgRatioHeight = bgBitmap.height * ratio
                            if (bgRatioHeight > imageHeight) {
                                imageWidth = width * height / bgRatioHeight
                            } else {
                                imageHeight = ratio * bgBitmap.height
                            }
                            val imageSpaceX = ((width - imageWidth) / 2).toInt()
                            val imageSpaceY = ((height - imageHeight) / 2).toInt()
                            Rect(imageSpaceX, imageSpaceY, imageSpaceX + imageWidth.toInt(), imageSpaceY + imageHeight.toInt())
                        } else {
                            var imageWidth = width
                            var imageHeight = height

                            val ratio = height / bgBitmap.height
                            val bgRatioWidth = bgBitmap.width * ratio
                            if (bgRatioWidth > imageWidth) {
                                imageHeight = height * width / bgRatioWidth
                            } else {
                                imageWidth = ratio * bgBitmap.width
                            }
                            val imageSpaceX = ((width - imageWidth) / 2).toInt()
                            val imageSpaceY = ((height - imageHeight) / 2).toInt()
                            Rect(imageSpaceX, imageSpaceY, imageSpaceX + imageWidth.toInt(), imageSpaceY + imageHeight.toInt())
                        }

                        //绘制背景
                        dstCanvas.drawBitmap(bgBitmap, null, bgDstRect, null)

                        when (fillMode) {
                            FILL_MODE.FIT_CENTER, FILL_MODE.FIT_CENTER_WHITE -> {
                                dstCanvas.drawBitmap(image, null, imageDstRect, null)
                            }
                            // FIT_TOP keeps the fitted size but moves it to y=0: (0,0,720,480) in
                            // the example above.
                            FILL_MODE.FIT_TOP, FILL_MODE.FIT_TOP_WHITE -> {
                                val rect = Rect(imageDstRect.left, 0, imageDstRect.right, imageDstRect.bottom - imageDstRect.top)
                                dstCanvas.drawBitmap(image, null, rect, null)
                            }
                            FILL_MODE.FIT_BOTTOM, FILL_MODE.FIT_BOTTOM_WHITE -> {
                                // Since bottom = top + height, this moves the fitted rect so its
                                // bottom is at height + 2*top, the canvas bottom: (0,800,720,1280)
                                // in the example.
                                val rect = Rect(imageDstRect.left, imageDstRect.top * 2, imageDstRect.right, imageDstRect.bottom + imageDstRect.top)
                                dstCanvas.drawBitmap(image, null, rect, null)
                            }
                            FILL_MODE.FILL_CENTER -> {
                                // The image is stretched over the cover rect, so parts outside the
                                // canvas are cropped evenly on both sides.
                                dstCanvas.drawBitmap(image, null, bgDstRect, null)
                            }
                            FILL_MODE.FILL_FACE -> {
                                // Same cover rect as FILL_CENTER, but shifted so the largest face
                                // sits as close to the centre as the overhang allows.
                                dstCanvas.drawBitmap(image, null, adjustCropToFace(image, bgDstRect), null)
                            }
                            FILL_MODE.FILL_BLUR -> {
                                dstCanvas.drawBitmap(image, null, imageDstRect, null)
                            }
                        }
                        // From here on only the composite is saved and handed to the pool.
                        image = dstBitmap
                    }

                    // Unknown extensions are written as PNG; quality 98 applies to JPEG and WEBP
                    // and is ignored for PNG.
                    val format = VeImageAutoScaleUtils.toCompressFormat(outputFile.extension)
                            ?: Bitmap.CompressFormat.PNG
                    FileUtils.saveBitmap(image, outputFile.absolutePath, format, 98)
                    // After saving, the bitmap goes back to Glide's pool for reuse, so it must not
                    // be used afterwards; failures here are only logged.
                    try {
                        if (image != null && !image.isRecycled) {
                            val glide = Glide.get(RuntimeInfo.sAppContext)
                            glide.bitmapPool.put(image)
                        }
                    } catch (e: Throwable) {
                        Logger.e("ImageAutoScaleUtil", "Recycle Bitmap Error Skip %s", e)
                    }
                }
            } catch (e: Exception) {
                Logger.e("ImageAutoScaleUtil", "scaleImage failed.", e)
            } finally {
                // bis was already closed after the bounds read; inputStream and bos are only
                // opened on the copy path.
                FileUtils.closeQuietly(bis)
                FileUtils.closeQuietly(inputStream)
                FileUtils.closeQuietly(bos)
            }
        }
    }
}
