package com.bi.musicstore.music.ZCOMM;

/** Asks for the music store's categories. */
public class MusicMenuReq {
}
