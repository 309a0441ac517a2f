package com.yy.bi.videoeditor.interfaces;

import android.graphics.Rect;

/** An editor screen whose preview playback the host starts and pauses. */
public interface PlaybackController {
    void startPlayback();

    void pause();

    /** True when the preview shows within targetRect (on screen when null). */
    boolean isPreviewVisible(Rect targetRect);
}
