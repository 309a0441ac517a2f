package com.bi.musicstore.music.ZCOMM;

/** One category (menu) of the music store. */
public class MusicMenu {
    public int iId;
    public String sName;
}
