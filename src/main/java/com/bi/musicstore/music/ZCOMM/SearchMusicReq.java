package com.bi.musicstore.music.ZCOMM;

/** One page (from 0) of the music whose name or singer contains sKeyword. */
public class SearchMusicReq {
    public String sKeyword;
    public int iPage;
    public int iPageSize;
}
