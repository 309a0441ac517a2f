package com.ai.fly.base.wup.VF;

/** The music of a posted video. */
public class MusicInfo {
    public long lMusicId;
    public String sMusicName;
}
