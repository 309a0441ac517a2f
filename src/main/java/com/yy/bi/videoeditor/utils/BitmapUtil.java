/*
 * Bitmap helpers for the image auto-scaler: a solid fill, a separable box blur on a downscaled
 * copy, format detection from file content, and re-encoding a file so its longer side matches a
 * target. The scale and convertTo methods all end in write(). It decodes the whole file, scales it
 * in one step, compresses at quality 90 and recycles the bitmaps it used.
 */
package com.yy.bi.videoeditor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Bitmap helpers of the image auto-scaler. */
public class BitmapUtil {

    public static Bitmap createSolidBitmap(int color, int width, int height) {
        // ARGB_8888 keeps the alpha of a translucent color.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return bitmap;
    }

    /**
     * A blurred copy: scaled by scale, then box-blurred with the given radius (in pixels of the
     * scaled image), at the scaled size.
     */
    public static Bitmap blur(Bitmap src, float scale, float radius) {
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        // copy() returns a mutable ARGB_8888 bitmap, which setPixels below requires. For example,
        // scale 0.25 turns 1080x1920 into 270x480.
        Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is at least 1, so a radius of 0 still averages over 3 pixels per pass.
        int r = Math.max(1, Math.round(radius));
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // A 1-D blur along rows and then down columns gives a (2r+1)x(2r+1) box average; the
        // second pass reads the first pass's output.
        boxBlur(pixels, w, h, r, true);
        boxBlur(pixels, w, h, r, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] px, int w, int h, int r, boolean horizontal) {
        // lines counts rows (horizontal pass) or columns, and len is the number of pixels along
        // each.
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        // Each line is copied first, so averages read unblurred values while px is overwritten in
        // place.
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) line[i] = px[horizontal ? l * w + i : i * w + l];
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the image edge and n counts only the pixels inside it.
                // With r = 2 at i = 0, pixels 0..2 are averaged and n = 3.
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    rr += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Each channel gets the truncated mean and is repacked as ARGB.
                px[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /** The format of the picture in the file, read from its content; null when it is not one. */
    public static Bitmap.CompressFormat formatOf(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads outMimeType from the header without allocating pixels; an
        // unreadable file leaves it null, so the result is null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        String mime = options.outMimeType;
        if ("image/png".equals(mime)) return Bitmap.CompressFormat.PNG;
        if ("image/jpeg".equals(mime)) return Bitmap.CompressFormat.JPEG;
        if ("image/webp".equals(mime)) return Bitmap.CompressFormat.WEBP;
        return null;
    }

    /** The picture re-encoded as PNG, its longer side at most maxSide (0 or less: unscaled). */
    public static boolean convertToPng(String src, String dst, int maxSide) {
        return write(src, dst, maxSide, Bitmap.CompressFormat.PNG);
    }

    public static boolean convertToJpg(String src, String dst, int maxSide) {
        return write(src, dst, maxSide, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Like convertToPng; with onlyShrink a picture already within maxSide is only re-encoded,
     * otherwise a smaller one is enlarged to maxSide.
     */
    public static boolean scalePng(String src, String dst, int maxSide, boolean onlyShrink) {
        return scale(src, dst, maxSide, onlyShrink, Bitmap.CompressFormat.PNG);
    }

    public static boolean scaleJpg(String src, String dst, int maxSide, boolean onlyShrink) {
        return scale(src, dst, maxSide, onlyShrink, Bitmap.CompressFormat.JPEG);
    }

    private static boolean scale(String src, String dst, int maxSide, boolean onlyShrink, Bitmap.CompressFormat format) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, bounds);
        // Non-positive bounds mean the file could not be decoded, so nothing is written.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        // With onlyShrink the target is capped at the current longer side. Side 800 with maxSide
        // 1080 gives 800 (re-encode only), while side 2000 gives 1080.
        return write(src, dst, onlyShrink ? Math.min(side, maxSide) : maxSide, format);
    }

    private static boolean write(String src, String dst, int maxSide, Bitmap.CompressFormat format) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) return false;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = bitmap;
        // Scaling is skipped when maxSide is 0 or less, or already equals the longer side.
        if (maxSide > 0 && side != maxSide) {
            // Both sides use the same ratio to keep the aspect, and each is at least 1. For
            // example, 4000x3000 with maxSide 1080 gives ratio 0.27 and 1080x810.
            float ratio = (float) maxSide / side;
            out = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        }
        try (OutputStream os = new FileOutputStream(dst)) {
            return out.compress(format, 90, os);
        } catch (IOException e) {
            return false;
        } finally {
            // The scaled copy is recycled separately only when createScaledBitmap made a new
            // bitmap; the decoded one is always recycled.
            if (out != bitmap) out.recycle();
            bitmap.recycle();
        }
    }
}
