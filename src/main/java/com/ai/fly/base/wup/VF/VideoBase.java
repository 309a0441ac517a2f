package com.ai.fly.base.wup.VF;

/** A posted video: its file and cover URLs, size in pixels and bytes, and MD5. */
public class VideoBase {
    public String sVideoUrl;
    public String sCoverUrl;
    public int iWidth;
    public int iHeight;
    public String sMD5;
    public long lSize;
}
