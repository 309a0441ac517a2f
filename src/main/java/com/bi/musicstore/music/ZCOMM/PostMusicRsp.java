/*
 * The reply to posting music, holding a single id, lId.
 */
package com.bi.musicstore.music.ZCOMM;

public class PostMusicRsp {
    public long lId;
}
