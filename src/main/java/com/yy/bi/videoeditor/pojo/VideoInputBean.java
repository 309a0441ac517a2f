package com.yy.bi.videoeditor.pojo;

import java.io.Serializable;

/** The template's main video, its effect and its music, read from the template's JSON. */
public class VideoInputBean implements Serializable {
    public String videoPath;
    public String videoEffect;
    public VideoMusic videoMusic;

    public static class VideoMusic implements Serializable {
        public Music bgMusic;
        public Music originalMusic;
    }

    public static class Music implements Serializable {
        public String path;
        public Integer vol;
    }
}
