package com.dralavo.venus

import android.graphics.Bitmap
import android.graphics.Color

/**
 * 将 RGB 字节数组转换为位图
 *
 * @param byteArray the byte array of the RGB input image
 * @param w the image width
 * @param h the image height
 * @return the constructed output Bitmap
 */
fun rgbBytesToBitmap(byteArray: ByteArray, w: Int, h: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    for (y in 0 until h) {
        for (x in 0 until w) {
            // Pixels are packed 3 bytes each with no row padding, so byteArray needs at least
            // w*h*3 bytes. For example, with w=4, pixel (2,1) starts at 12+6=18.
            val index = y * w * 3 + x * 3
            var r = byteArray[index].toInt()
            var g = byteArray[index + 1].toInt()
            var b = byteArray[index + 2].toInt()
            // Byte is signed, so values 0x80 to 0xFF read as negative; adding 256 maps them back,
            // for example -1 becomes 255.
            if (r < 0) r += 256
            if (g < 0) g += 256
            if (b < 0) b += 256
            bitmap.setPixel(x, y, Color.argb(255, r, g, b))
        }
    }
    return bitmap
}

/**
 * 将 RGBA 字节数组转换为位图
 *
 * @param byteArray the byte array of the RGBA input image
 * @param w the image width
 * @param h the image height
 * @return the constructed output Bitmap
 */
fun argbBytesToBitmap(byteArray: ByteArray, w: Int, h: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    for (y in 0 until h) {
        for (x in 0 until w) {
            val index = y * w * 4 + x * 4
            // The input byte order is R, G, B, A, so alpha is the fourth byte even though
            // Color.argb takes it first.
            var a = byteArray[index + 3].toInt()
            var r = byteArray[index].toInt()
            var g = byteArray[index + 1].toInt()
            var b = byteArray[index + 2].toInt()
            if (a < 0) a += 256
            if (r < 0) r += 256
            if (g < 0) g += 256
            if (b < 0) b += 256
            bitmap.setPixel(x, y, Color.argb(a, r, g, b))
        }
    }
    return bitmap
}
