package com.bi.musicstore.music.ZCOMM;

/** Music the user uploaded, offered to the store. */
public class PostMusicReq {
    public String sName;
    public String sMusicUrl;
    /** Seconds. */
    public int iDuration;
}
