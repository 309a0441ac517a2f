// Stand-in for the SkyMedia video engine (com.yy.skymedia): a resource placed on a track, trimmed
// to a range, with its effects and the transition after it.
package com.yy.skymedia;

import java.util.ArrayList;
import java.util.List;

public class SkyClip extends SkyObject {
    SkyResource resource;
    SkyTimeRange trimRange;
    /** Where the clip starts on its track, in seconds. */
    double startTime;
    private double volume = 1.0;
    final List<SkyEffect> effectList = new ArrayList<>();
    SkyTransition transitionAfter;

    SkyClip(SkyResource resource, SkyTimeRange trimRange) {
        super(TYPE_CLIP);
        this.resource = resource;
        this.trimRange = trimRange == null ? new SkyTimeRange(0, -1) : trimRange;
    }

    public SkyEffect[] getEffects() { return effectList.toArray(new SkyEffect[0]); }

    public SkyEffect addEffect(SkyEffectDescriptor descriptor) { return SkyEffect.addTo(effectList, descriptor); }

    public void updateResource(SkyResource resource, SkyTimeRange trimRange) {
        this.resource = resource;
        this.trimRange = trimRange == null ? new SkyTimeRange(0, -1) : trimRange;
    }

    public SkyTransition setTransitionAfter(SkyTransitionDescriptor descriptor) {
        transitionAfter = new SkyTransition(descriptor);
        return transitionAfter;
    }

    public double getVolume() { return volume; }

    public void setVolume(double volume) { this.volume = volume; }

    double getDuration() {
        double end = trimRange.end >= 0 ? trimRange.end : resource.getDuration();
        return Math.max(0, end - trimRange.start);
    }
}
