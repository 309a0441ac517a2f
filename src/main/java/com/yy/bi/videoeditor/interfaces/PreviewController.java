package com.yy.bi.videoeditor.interfaces;

/** An editor screen whose preview the host can pause. */
public interface PreviewController {
    void pausePreview();
}
