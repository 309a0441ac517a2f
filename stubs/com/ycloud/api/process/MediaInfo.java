// Stand-in for the YCloud recording/processing SDK (com.ycloud): facts about a media file.
package com.ycloud.api.process;

public class MediaInfo {
    public int width, height;
    public double frameRate;
    /** Seconds; 0 for a picture. */
    public double duration;
}
