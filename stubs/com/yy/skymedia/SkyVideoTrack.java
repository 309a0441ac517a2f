// Stand-in for the SkyMedia video engine (com.yy.skymedia): a video track, with or without its
// clips' sound.
package com.yy.skymedia;

public class SkyVideoTrack extends SkyTrack {
    boolean mute;

    public void setMute(boolean mute) { this.mute = mute; }

    @Override
    SkyClip newClip(SkyResource resource, SkyTimeRange trimRange) { return new SkyVideoClip(resource, trimRange); }
}
