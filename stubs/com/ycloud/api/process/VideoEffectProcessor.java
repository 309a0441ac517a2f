// Stand-in for the YCloud processing SDK's video effect renderer (com.ycloud). No renderer here:
// the output is the input video's file (see CopyJob), or for a picture output a plain frame of the
// video's size; the mode, interval and the filters added through its filter manager are kept as set.
package com.ycloud.api.process;

import android.content.Context;

import com.ycloud.gpuimagefilter.filter.s_2;

public class VideoEffectProcessor {
    private final Context context;
    private final String inputPath, outputPath;
    private final s_2 filterManager = new s_2();
    private MediaProcessListener listener;
    private int mode;
    private float interval;

    /** The fourth argument is not used by the stand-in. */
    public VideoEffectProcessor(Context context, String inputPath, String outputPath, String unused) {
        this.context = context;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    public void setMode(int mode) { this.mode = mode; }

    public void setInterval(float seconds) { this.interval = seconds; }

    public s_2 getFilterManager() { return filterManager; }

    public void setMediaListener(MediaProcessListener listener) { this.listener = listener; }

    /** A picture output (.jpg, .png) gets a frame of the video (see CopyJob.frame); any other output a copy. */
    public void process() {
        if (outputPath.toLowerCase(java.util.Locale.ROOT).matches(".*\\.(jpe?g|png)$")) CopyJob.frame(inputPath, outputPath, listener);
        else CopyJob.start(inputPath, outputPath, listener);
    }

    /** The stand-in holds no decoder or GL context, so there is nothing to free. */
    public void release() { }
}
