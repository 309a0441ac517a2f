// Stand-in for the YCloud processing SDK's picture-to-video maker (com.ycloud). No encoder here:
// the output is the first input's file (see CopyJob); frame rate and size are kept as set.
package com.ycloud.api.process;

import android.content.Context;

import com.ycloud.api.config.ClipSegment;

import java.util.ArrayList;
import java.util.List;

public class ImageToVideoProcessor {
    private final Context context;
    private float frameRate;
    private MediaProcessListener listener;
    private List<ClipSegment> inputList = new ArrayList<>();
    private int outputWidth, outputHeight;
    private String outputPath;

    public ImageToVideoProcessor(Context context) { this.context = context; }

    public void setFrameRate(float frameRate) { this.frameRate = frameRate; }

    public void setMediaListener(MediaProcessListener listener) { this.listener = listener; }

    public void setInputList(List<ClipSegment> inputList) { this.inputList = new ArrayList<>(inputList); }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }

    public void process() {
        CopyJob.start(inputList.isEmpty() ? null : inputList.get(0).path, outputPath, listener);
    }
}
