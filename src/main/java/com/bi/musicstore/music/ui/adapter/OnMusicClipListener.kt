/*
 * Told which song a row or its clip button picked.
 */
package com.bi.musicstore.music.ui.adapter

import com.bi.musicstore.music.MusicItem

interface OnMusicClipListener {
    fun onClipClick(musicItem: MusicItem)
}
