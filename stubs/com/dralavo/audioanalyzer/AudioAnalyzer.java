// Stand-in for the native audio analyser (com.dralavo.audioanalyzer) that finds the beat
// segments of a song. It reads the file's duration (MediaMetadataRetriever; under Robolectric
// only what a test registered with its shadow) and reports a segment start every BEAT_SECONDS
// from 0 up to the end. A file whose duration can't be read is reported through onFailed.
package com.dralavo.audioanalyzer;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;

public class AudioAnalyzer {
    static final float BEAT_SECONDS = 0.5f;

    public interface SegmentsListener {
        /** Segment start times in seconds. */
        void onSegments(ArrayList<Float> timeSegments);

        void onFailed(String msg);
    }

    public static void analyzeSegments(String path, SegmentsListener listener) {
        long durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) durationMs = Long.parseLong(value.trim());
        } catch (RuntimeException ignored) {
        } finally {
            try { retriever.release(); } catch (Exception ignored) { }
        }
        if (durationMs <= 0) {
            listener.onFailed("no duration: " + path);
            return;
        }
        ArrayList<Float> segments = new ArrayList<>();
        for (int i = 0; i * BEAT_SECONDS * 1000 < durationMs; i++) {
            segments.add(i * BEAT_SECONDS);
        }
        listener.onSegments(segments);
    }
}
