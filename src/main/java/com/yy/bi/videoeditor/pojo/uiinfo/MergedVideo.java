package com.yy.bi.videoeditor.pojo.uiinfo;

/** A video made of several recorded clips placed side by side. */
public class MergedVideo {
    public String url;
    public MergedVideoConfig videoConfig;
}
