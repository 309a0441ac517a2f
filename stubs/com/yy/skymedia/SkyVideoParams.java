// Stand-in for the SkyMedia video engine (com.yy.skymedia): a timeline's or an export's video
// format. A new timeline is 544x960 at 30 fps until the app sets its own.
package com.yy.skymedia;

public class SkyVideoParams {
    public int width = 544, height = 960, scaleMode = 1;
    public double frameRate = 30.0;
}
