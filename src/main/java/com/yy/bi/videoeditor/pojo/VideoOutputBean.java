package com.yy.bi.videoeditor.pojo;

import java.io.Serializable;

/** The exported video's size, frame rate, bit rate and scale mode, read from the template's JSON. */
public class VideoOutputBean implements Serializable {
    public int width;
    public int height;
    public int fps;
    public int bps;
    public int scaleMode;
}
