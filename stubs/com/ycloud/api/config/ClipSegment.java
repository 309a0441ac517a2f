// Stand-in for the YCloud recording/processing SDK (com.ycloud): one input of a processor - a file
// and how many seconds of it to use.
package com.ycloud.api.config;

public class ClipSegment {
    public final String path;
    public final float duration;

    public ClipSegment(String path, float duration) {
        this.path = path;
        this.duration = duration;
    }
}
