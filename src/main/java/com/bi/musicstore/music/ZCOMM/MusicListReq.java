package com.bi.musicstore.music.ZCOMM;

/** One page (from 0) of the music of category iMenuId. */
public class MusicListReq {
    public int iMenuId;
    public int iPage;
    public int iPageSize;
}
