/*
 * Converts an Android Bitmap into flat byte arrays for native model input, with four bytes per
 * pixel (with alpha) or three (without). getArgbBytes copies raw pixel memory for ARGB_8888
 * bitmaps and otherwise falls back to getRgbaBytes. getRgbaBytes, like getRgbBytes, reads packed
 * int colors and splits each one into per-channel bytes.
 */
package com.dralavo.venus;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

/** 获取bitmap使用到的byte工具类. */
public class BitmapPixels {
    public static byte[] getArgbBytes(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // ARGB_8888 already stores four bytes per pixel, so its memory is copied in one call
        // instead of unpacking each color. Any other config is expanded through getRgbaBytes.
        if (config == Bitmap.Config.ARGB_8888) {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            // allocate() makes a heap buffer, so array() hands back its backing array directly.
            return buffer.array();
        } else {
            return getRgbaBytes(bitmap);
        }
    }

    public static byte[] getRgbaBytes(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Four bytes per pixel in R, G, B, A order. For a 2x1 bitmap this is 8 bytes, and the
        // second pixel starts at offset 4.
        final byte[] result = new byte[w * h * 4];
        final int[] colors = new int[w * h];

        // A stride of w packs the rows with no gap, so colors[y*w+x] holds pixel (x, y).
        bitmap.getPixels(colors, 0, w, 0, 0, w, h);

        for (int i = 0; i < colors.length; i++) {
            int r = Color.red(colors[i]);
            int g = Color.green(colors[i]);
            int b = Color.blue(colors[i]);
            int a = Color.alpha(colors[i]);

            final int offset = i * 4;

            // The cast keeps the low 8 bits, so channel values above 127 become negative bytes but
            // keep their bit pattern.
            result[offset + 0] = (byte) r;
            result[offset + 1] = (byte) g;
            result[offset + 2] = (byte) b;
            result[offset + 3] = (byte) a;
        }
        return result;
    }

    public static byte[] getRgbBytes(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Alpha is dropped here, giving three bytes per pixel. A 2x1 bitmap yields 6 bytes, and
        // pixel 1 starts at offset 3.
        final byte[] result = new byte[w * h * 3];
        final int[] colors = new int[w * h];

        bitmap.getPixels(colors, 0, w, 0, 0, w, h);

        for (int i = 0; i < colors.length; i++) {
            int r = Color.red(colors[i]);
            int g = Color.green(colors[i]);
            int b = Color.blue(colors[i]);

            final int offset = i * 3;

            result[offset + 0] = (byte) r;
            result[offset + 1] = (byte) g;
            result[offset + 2] = (byte) b;
        }
        return result;
    }


}
