// Stand-in for the SkyMedia video engine (com.yy.skymedia): an audio track.
package com.yy.skymedia;

public class SkyAudioTrack extends SkyTrack {
    @Override
    SkyClip newClip(SkyResource resource, SkyTimeRange trimRange) { return new SkyAudioClip(resource, trimRange); }
}
