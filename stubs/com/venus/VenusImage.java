// Stands in for the work of the native Venus SDK (com.venus), which cannot run here: what it
// "detects" is computed from the input pixels. A model handle is given only when every model file
// exists, as the SDK cannot load a missing model.
package com.venus;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

final class VenusImage {
    private static final Set<Integer> handles = new HashSet<>();
    private static int nextHandle = 1;

    private VenusImage() {
    }

    static synchronized int open(String[] modelPaths) {
        if (modelPaths == null || modelPaths.length == 0) return 0;
        for (String p : modelPaths) {
            if (p == null || !new File(p).isFile()) return 0;
        }
        handles.add(nextHandle);
        return nextHandle++;
    }

    static synchronized boolean valid(int handle) {
        return handles.contains(handle);
    }

    static synchronized void close(int handle) {
        handles.remove(handle);
    }

    /** The pixels that differ clearly from the top-left corner's colour (the background). */
    static boolean[] foreground(int w, int h, byte[] data, int bytesPerPixel) {
        boolean[] fg = new boolean[w * h];
        int r0 = data[0] & 0xff, g0 = data[1] & 0xff, b0 = data[2] & 0xff;
        for (int i = 0; i < w * h; i++) {
            int o = i * bytesPerPixel;
            int d = Math.abs((data[o] & 0xff) - r0) + Math.abs((data[o + 1] & 0xff) - g0) + Math.abs((data[o + 2] & 0xff) - b0);
            fg[i] = d > 60;
        }
        return fg;
    }

    /** Bounding box [left, top, right, bottom] of the foreground as fractions of the image, or null if it is under 1% of it. */
    static float[] box(int w, int h, boolean[] fg) {
        int l = w, t = h, r = -1, b = -1, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (fg[y * w + x]) {
                    n++;
                    l = Math.min(l, x);
                    t = Math.min(t, y);
                    r = Math.max(r, x);
                    b = Math.max(b, y);
                }
            }
        }
        if (n * 100 < w * h) return null;
        return new float[]{l / (float) w, t / (float) h, (r + 1) / (float) w, (b + 1) / (float) h};
    }

    /** count points (x, y pairs, fractions of the image) on the ellipse inside box. */
    static float[] outline(float[] box, int count) {
        float cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
        float rx = (box[2] - box[0]) / 2, ry = (box[3] - box[1]) / 2;
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / count;
            points[2 * i] = (float) (cx + rx * Math.cos(a));
            points[2 * i + 1] = (float) (cy + ry * Math.sin(a));
        }
        return points;
    }
}
