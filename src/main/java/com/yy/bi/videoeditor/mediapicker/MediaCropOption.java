package com.yy.bi.videoeditor.mediapicker;

import java.io.Serializable;

/** How the picker crops one picked item: aspect, output size, length and an optional mask. */
public class MediaCropOption implements Serializable {
    public int aspectX;
    public int aspectY;
    public int outputX;
    public int outputY;
    public int maxLength;
    public int aspectRatioType;
    public String maskFilePath;
}
