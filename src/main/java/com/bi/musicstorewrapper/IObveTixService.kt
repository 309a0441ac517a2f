/*
 * Lists stored music items and adds one from a MusicFileMeta plus a cover path.
 */
package com.bi.musicstorewrapper

import com.bi.basesdk.upload.MusicFileMeta
import com.bi.musicstore.music.MusicItem

/** The user's stored music. */
interface IObveTixService {
    fun getAllMusicList(): List<MusicItem>

    fun insert(meta: MusicFileMeta, coverPath: String)
}
