package com.bi.musicstore.music.ui

import com.bi.musicstore.music.MusicItem

interface OnMusicActionListener {
    fun onMusicActionClose(musicItem: MusicItem, openFrom: Int)

    /** The clip starts at [currentLoopPos] ms into the song, played [loopCount] times. */
    fun onMusicActionDone(musicItem: MusicItem, currentLoopPos: Int, loopCount: Int)
}
