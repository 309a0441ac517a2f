// Stand-in for the SkyMedia video engine (com.yy.skymedia): a track of clips in time order, with
// its own effects.
package com.yy.skymedia;

import java.util.ArrayList;
import java.util.List;

public abstract class SkyTrack extends SkyObject {
    final List<SkyClip> clipList = new ArrayList<>();
    final List<SkyEffect> effectList = new ArrayList<>();

    SkyTrack() { super(TYPE_TRACK); }

    abstract SkyClip newClip(SkyResource resource, SkyTimeRange trimRange);

    public SkyEffect[] getEffects() { return effectList.toArray(new SkyEffect[0]); }

    public SkyClip[] getClips() { return clipList.toArray(new SkyClip[0]); }

    /** Puts the clip after the last one; null when the resource can't be read. */
    public SkyClip appendClip(SkyResource resource, SkyTimeRange trimRange) {
        if (resource == null || !resource.isAvailable()) return null;
        SkyClip clip = newClip(resource, trimRange);
        clip.startTime = getDuration();
        clipList.add(clip);
        return clip;
    }

    /** Moves the clip to start at the given second (the stand-in takes every mode as "at this time"). */
    public void placeClip(SkyClip clip, double time, int mode) {
        clip.startTime = time;
        clipList.sort((a, b) -> Double.compare(a.startTime, b.startTime));
    }

    public SkyEffect addEffect(SkyEffectDescriptor descriptor) { return SkyEffect.addTo(effectList, descriptor); }

    double getDuration() {
        double end = 0;
        for (SkyClip clip : clipList) end = Math.max(end, clip.startTime + clip.getDuration());
        return end;
    }
}
