/*
 * Stream helpers. copy moves data between streams in fixed-size chunks. closeQuietly closes a
 * stream and swallows its IOException. saveBitmap opens its own file stream, compresses into it,
 * and closes it with closeQuietly. copy never closes the streams it is handed.
 */
package com.bi.basesdk.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    private IoUtils() {
    }

    /** Copies the rest of the input to the output and flushes it; the streams stay open. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        // Each pass reads up to 8192 bytes, so a 20000-byte input takes reads of 8192, 8192 and
        // 3616 and returns 20000.
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Encodes the bitmap into the file (its folder is made if missing); false on any failure. */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            // compress can report failure without throwing, so its result decides the return
            // value, not only the absence of an exception.
            boolean ok = bitmap.compress(format, quality, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }
}
