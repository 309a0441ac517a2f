// Stand-in for the SkyMedia video engine (com.yy.skymedia): a clip on an audio track.
package com.yy.skymedia;

public class SkyAudioClip extends SkyClip {
    SkyAudioClip(SkyResource resource, SkyTimeRange trimRange) { super(resource, trimRange); }
}
