package com.yy.bi.videoeditor.mediapicker;

import java.io.Serializable;

/** A music the user picked, with the clip cut from it. */
public class MusicBean implements Serializable {
    public long musicId;
    public String name;
    public String path;
    public String clipPath;
    public long clipStartTime;
    public String lyricUrl;
    public String imgUrl;
}
