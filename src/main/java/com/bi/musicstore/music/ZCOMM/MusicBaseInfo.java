package com.bi.musicstore.music.ZCOMM;

/** One piece of music of the music store. */
public class MusicBaseInfo {
    public long lId;
    public String sName;
    public String sSinger;
    /** Seconds. */
    public int iDuration;
}
