/*
 * Decodes a bitmap from a file, content or app-resource URI, optionally downsampled toward a
 * requested size. decodeFile wraps decodeUri, which calls the private Context.decodeStream twice:
 * first with inJustDecodeBounds to read only the dimensions, then again to decode pixels with the
 * sample factor from calculateInSampleSize. Failures are printed and return null instead of
 * throwing.
 */
package com.yy.bi.videoeditor.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.UnsupportedSchemeException
import android.net.Uri
import java.io.File

fun decodeFile(context: Context, file: File, reqWidth: Int = 0, reqHeight: Int = 0): Bitmap? {
    return decodeUri(context, Uri.fromFile(file), reqWidth, reqHeight)
}

fun decodeUri(context: Context, uri: Uri, reqWidth: Int = 0, reqHeight: Int = 0): Bitmap? {
    // First decode with inJustDecodeBounds=true to check dimensions
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // Only fills options.outWidth/outHeight; the returned value is ignored.
    context.decodeStream(uri, options)

    // Calculate inSampleSize
    if (reqWidth != 0 && reqHeight != 0)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false
    // Turns off density scaling, which decodeResource would otherwise apply on top of
    // inSampleSize.
    options.inScaled = false

    return try {
        context.decodeStream(uri, options)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

private fun Context.decodeStream(uri: Uri, options: BitmapFactory.Options): Bitmap? {
    return when (uri.scheme) {
        "android.resource" -> {
            try {
                val prefix = "android.resource://$packageName" + "/"
                val value = uri.toString().removePrefix(prefix).toInt()
                BitmapFactory.decodeResource(resources, value, options)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                null
            }
        }
        "content", "file" -> {
            try {
                // use closes the stream after decoding.
                contentResolver.openInputStream(uri).use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                null
            }
        }
        else -> UnsupportedSchemeException("读取图片信息失败，不支持的uri类型:  $uri").printStackTrace().let { null }
    }
}

private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    var inSampleSize = 1
    //获取压缩图片的倍数
    for (i in 0 until Int.MAX_VALUE) {
        // Integer division. Example: outWidth 4000, reqWidth 1000: 4000 and 2000 exceed 1400, 1333
        // does not, so the result is 3.
        if ((options.outWidth / inSampleSize > reqWidth && options.outWidth / inSampleSize > reqWidth * 1.4) ||
                (options.outHeight / inSampleSize > reqHeight && options.outHeight / inSampleSize > reqHeight * 1.4)) {
            inSampleSize++
        } else {
            return inSampleSize
        }
    }
    return inSampleSize
}

fun recycle(bitmap: Bitmap?) {
    if (bitmap != null && !bitmap.isRecycled)
        bitmap.recycle()
}
