package com.yy.bi.videoeditor.interfaces;

import android.view.View;
import android.view.ViewGroup;

import com.yy.skymedia.SkyEffect;
import com.yy.skymedia.SkyTimeline;

import java.util.List;

/** The watermark of template videos: its badge over the preview and the effects stamped on an export. */
public interface WatermarkService {
    /** The badge for the preview's watermark slot; the same view for the same parent. */
    View createWatermarkView(ViewGroup parent);

    /** Adds the watermark effects to the timeline for its whole length; the caller removes them after the export. */
    List<SkyEffect> createWatermarkEffects(SkyTimeline timeline, int durationMs);
}
