package com.bi.musicstore.music.ZCOMM;

import java.util.ArrayList;

public class SearchMusicRsp {
    public ArrayList<MusicBaseInfo> vMusic;
    /** 1 while more pages follow. */
    public int iHasMore;
}
