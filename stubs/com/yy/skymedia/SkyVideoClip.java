// Stand-in for the SkyMedia video engine (com.yy.skymedia): a clip on a video track, with the part
// of the frame it shows and the size it is scaled to.
package com.yy.skymedia;

public class SkyVideoClip extends SkyClip {
    SkyRect cropRect = new SkyRect();
    int width, height, resizeMode;

    SkyVideoClip(SkyResource resource, SkyTimeRange trimRange) { super(resource, trimRange); }

    public void setCropRect(SkyRect cropRect) { this.cropRect = cropRect; }

    public void resize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.resizeMode = mode;
    }
}
