// Stand-in for the YCloud recording/processing SDK's media probe (com.ycloud). Facts come from
// MediaMetadataRetriever for a video (under Robolectric only what a test registered with its
// shadow) and from the picture's bounds for a picture. Whatever can't be read takes the defaults:
// 544x960, 30 fps and, for a video, DEFAULT_DURATION seconds. A missing file gives null.
package com.ycloud.api.process;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Locale;

public class MediaProbe {
    static final double DEFAULT_DURATION = 5.0;

    /** The second argument is not used: the stand-in reads the same facts either way. */
    public static MediaInfo getMediaInfo(String path, boolean unused) {
        if (path == null || !new File(path).isFile()) return null;
        MediaInfo info = new MediaInfo();
        info.width = 544;
        info.height = 960;
        info.frameRate = 30.0;
        if (path.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|webp|bmp|gif)$")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                info.width = options.outWidth;
                info.height = options.outHeight;
            }
            return info;
        }
        info.duration = DEFAULT_DURATION;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int durationMs = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int frames = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            if (width > 0 && height > 0) {
                info.width = width;
                info.height = height;
            }
            if (durationMs > 0) info.duration = durationMs / 1000.0;
            if (durationMs > 0 && frames > 0) info.frameRate = frames / info.duration;
        } catch (RuntimeException ignored) {
        } finally {
            try { retriever.release(); } catch (Exception ignored) { }
        }
        return info;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
