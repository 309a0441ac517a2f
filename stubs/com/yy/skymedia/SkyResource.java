// Stand-in for the SkyMedia video engine (com.yy.skymedia): a media file a clip or an effect input
// plays. Its length comes from MediaMetadataRetriever; a file whose length can't be read there (a
// picture, or any file under Robolectric's retriever) counts as DEFAULT_DURATION seconds.
package com.yy.skymedia;

import android.media.MediaMetadataRetriever;

import java.io.File;

public class SkyResource {
    static final double DEFAULT_DURATION = 3.0;

    private final String path;
    private double duration = -1;

    public SkyResource(String path) { this.path = path; }

    public String getPath() { return path; }

    public boolean isAvailable() {
        return path != null && new File(path).canRead();
    }

    double getDuration() {
        if (duration < 0) {
            duration = DEFAULT_DURATION;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (ms != null && Long.parseLong(ms) > 0) duration = Long.parseLong(ms) / 1000.0;
            } catch (RuntimeException ignored) {
            } finally {
                try { retriever.release(); } catch (Exception ignored) { }
            }
        }
        return duration;
    }
}
