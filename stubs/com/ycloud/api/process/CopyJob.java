// Part of the YCloud processing SDK stand-in (com.ycloud): the processors' work. Nothing is
// decoded or encoded here, so a processor's output is its input file's bytes (or a plain frame, see
// frame), written on a worker thread with progress, then onEnd - or onError when the input can't be
// read or the output written.
package com.ycloud.api.process;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CopyJob {
    static final int ERROR_INPUT = -1, ERROR_OUTPUT = -2;

    static void start(String inputPath, String outputPath, MediaProcessListener listener) {
        new Thread(() -> run(inputPath, outputPath, listener), "YCloudProcess").start();
    }

    /** A plain black frame of the input video's size (MediaProbe), as JPEG or, for a .png output, PNG. */
    static void frame(String inputPath, String outputPath, MediaProcessListener listener) {
        new Thread(() -> {
            MediaInfo info = MediaProbe.getMediaInfo(inputPath, false);
            if (info == null) {
                if (listener != null) listener.onError(ERROR_INPUT, "cannot read input " + inputPath);
                return;
            }
            File output = new File(outputPath);
            if (output.getParentFile() != null) output.getParentFile().mkdirs();
            Bitmap frame = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
            try (OutputStream out = new FileOutputStream(output)) {
                frame.compress(outputPath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                output.delete();
                if (listener != null) listener.onError(ERROR_OUTPUT, e.toString());
                return;
            }
            if (listener != null) listener.onEnd();
        }, "YCloudProcess").start();
    }

    private static void run(String inputPath, String outputPath, MediaProcessListener listener) {
        File input = inputPath == null ? null : new File(inputPath);
        if (input == null || !input.canRead()) {
            if (listener != null) listener.onError(ERROR_INPUT, "cannot read input " + inputPath);
            return;
        }
        File output = new File(outputPath);
        if (output.getParentFile() != null) output.getParentFile().mkdirs();
        long length = Math.max(1, input.length()), written = 0;
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                written += n;
                if (listener != null) listener.onProgress((float) written / length);
            }
        } catch (IOException e) {
            output.delete();
            if (listener != null) listener.onError(ERROR_OUTPUT, e.toString());
            return;
        }
        if (listener != null) listener.onEnd();
    }
}
