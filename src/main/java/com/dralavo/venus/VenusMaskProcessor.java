/*
 * Wraps the Venus and Venus2 native calls for face detection, segmentation and cartoon styling,
 * and adds pixel helpers that post-process masks. segment and style do the native work; the public
 * mask and comic methods only choose which one runs, differing by the model files they pass. The
 * grey bitmaps that segment returns are mutable, so smoothMaskEdges, setMaskAlpha and
 * createHeadV2Mask can change them in place, and applyMask uses one to set an image's alpha.
 */
package com.dralavo.venus;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.venus.Venus;
import com.venus.Venus2;

/**
 * Runs the Venus SDK over raw pixels: each call opens the SDK handle for its model files, runs it
 * once and closes it. Masks are opaque grey bitmaps, white where the pixel is kept.
 */
class VenusMaskProcessor {

    static void detectFaces(String[] modelFiles, Venus.VN_FaceFrameDataArr out, int width, int height, byte[] rgb) {
        int handle = Venus.createFace(modelFiles);
        // A zero handle means creation failed. out is then left untouched, and callers read its
        // face count themselves, as createHeadV2Mask does.
        if (handle == 0) return;
        try {
            Venus.applyFaceCpu(handle, width, height, rgb, out);
        } finally {
            Venus.destroyFace(handle);
        }
    }

    static void detectFacesV2(String[] modelFiles, Venus2.VN2_FaceFrameDataArr out, int width, int height, byte[] rgb) {
        int handle = Venus2.createFace(modelFiles);
        if (handle == 0) return;
        try {
            Venus2.applyFaceCpu(handle, width, height, rgb, out);
        } finally {
            Venus2.destroyFace(handle);
        }
    }

    /**
     * A null from style, whether the handle or the run failed, becomes code -1.
     */
    static CartoonResult makeCartoon(Venus.VN_FaceFrameDataArr faces, String[] cartoonModels, int width, int height, byte[] rgba) {
        Bitmap cartoon = style(cartoonModels, width, height, rgba);
        if (cartoon == null) {
            return new CartoonResult(-1, "failed to init CARTOON model.");
        }
        return new CartoonResult(0, "ok", cartoon);
    }

    static Bitmap createComicBitmap(String[] modelFiles, int width, int height, byte[] rgba) {
        return style(modelFiles, width, height, rgba);
    }

    static Bitmap createSegmentMask(String[] modelFiles, int width, int height, byte[] rgba) {
        return segment(modelFiles, width, height, rgba);
    }

    static Bitmap createHeadMask(String[] modelFiles, int width, int height, byte[] rgba) {
        return segment(modelFiles, width, height, rgba);
    }

    static Bitmap createHairMask(String[] modelFiles, int width, int height, byte[] rgba) {
        return segment(modelFiles, width, height, rgba);
    }

    static Bitmap createSkyMask(String[] modelFiles, int width, int height, byte[] rgba) {
        return segment(modelFiles, width, height, rgba);
    }

    static Bitmap createClothesMask(String[] modelFiles, int width, int height, byte[] rgba) {
        return segment(modelFiles, width, height, rgba);
    }

    static Bitmap createCatDogMask(String[] modelFiles, int width, int height, byte[] rgba) {
        return segment(modelFiles, width, height, rgba);
    }

    /** The head: the segment mask within the detected face's box, widened by a fifth on each side. */
    static Bitmap createHeadV2Mask(String[] faceModels, String[] headModels, int width, int height, byte[] rgb) {
        Venus2.VN2_FaceFrameDataArr faces = new Venus2.VN2_FaceFrameDataArr();
        detectFacesV2(faceModels, faces, width, height, rgb);
        if (faces.facesNum <= 0) return null;
        // Expands packed 3-byte pixels to RGBA with alpha 255 for segment. rgb must hold at least
        // width*height*3 bytes.
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            System.arraycopy(rgb, i * 3, rgba, i * 4, 3);
            rgba[i * 4 + 3] = (byte) 255;
        }
        Bitmap mask = segment(headModels, width, height, rgba);
        if (mask == null) return null;
        // Only the first face is used. Its box holds 0..1 fractions (left, top, right, bottom),
        // matching fx and fy below. For example, a box from 0.3 to 0.7 across gets padX 0.08,
        // which keeps x fractions from 0.22 to 0.78.
        float[] box = faces.facesArr[0].faceRect;
        float padX = (box[2] - box[0]) / 5, padY = (box[3] - box[1]) / 5;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float fx = x / (float) width, fy = y / (float) height;
                if (fx < box[0] - padX || fx > box[2] + padX || fy < box[1] - padY || fy > box[3] + padY) {
                    // Pixels outside the widened box are blackened in place, which relies on the
                    // mutable copy that segment returns.
                    mask.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return mask;
    }

    /** Softens the mask's edges with a 3x3 average. */
    static void smoothMaskEdges(Bitmap mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        int[] src = new int[w * h];
        mask.getPixels(src, 0, w, 0, 0, w, h);
        // A separate output array keeps already smoothed pixels out of their neighbours' averages.
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only red is averaged because masks are grey. Corner pixels average 4 values and
                // edge pixels 6, so n is never 0.
                int sum = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx >= 0 && yy >= 0 && xx < w && yy < h) {
                            sum += Color.red(src[yy * w + xx]);
                            n++;
                        }
                    }
                }
                int v = sum / n;
                dst[y * w + x] = Color.rgb(v, v, v);
            }
        }
        mask.setPixels(dst, 0, w, 0, 0, w, h);
    }

    /** The source's pixels with the mask's grey level as their alpha. */
    static Bitmap applyMask(Bitmap src, Bitmap mask) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] maskPixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // The mask scales the existing alpha instead of replacing it. A source alpha of 255
            // under mask grey 128 gives 255*128/255 = 128.
            int alpha = Color.alpha(pixels[i]) * Color.red(maskPixels[i]) / 255;
            pixels[i] = (alpha << 24) | (pixels[i] & 0x00ffffff);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Mask pixels above threshold get the given alpha, the others become fully transparent. */
    static void setMaskAlpha(Bitmap mask, int threshold, int alpha) {
        int w = mask.getWidth(), h = mask.getHeight();
        int[] pixels = new int[w * h];
        mask.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // For example, with threshold 127 and alpha 200, grey 128 gets alpha 200 and grey 127
            // gets 0, while RGB stays as it was.
            int a = Color.red(pixels[i]) > threshold ? alpha : 0;
            pixels[i] = (a << 24) | (pixels[i] & 0x00ffffff);
        }
        mask.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static Bitmap segment(String[] modelFiles, int width, int height, byte[] rgba) {
        int handle = Venus.createSegment(modelFiles);
        if (handle == 0) return null;
        byte[] mask = new byte[width * height];
        try {
            // A nonzero result means failure. The finally still destroys the handle before null is
            // returned.
            if (Venus.applySegmentCpu(handle, width, height, rgba, mask) != 0) return null;
        } finally {
            Venus.destroySegment(handle);
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Masking with 0xff reads the signed byte as 0 to 255, so a byte of -1 becomes white.
            int v = mask[i] & 0xff;
            pixels[i] = Color.rgb(v, v, v);
        }
        // copy makes the bitmap mutable, which the in-place mask edits need.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static Bitmap style(String[] modelFiles, int width, int height, byte[] rgba) {
        int handle = Venus.createCartoon(modelFiles);
        if (handle == 0) return null;
        // Holds 4 bytes per pixel and is turned into a bitmap only after the handle is destroyed.
        byte[] out = new byte[width * height * 4];
        try {
            if (Venus.applyCartoonCpu(handle, width, height, rgba, out) != 0) return null;
        } finally {
            Venus.destroyCartoon(handle);
        }
        return RawImageConverterKt.argbBytesToBitmap(out, width, height);
    }
}
