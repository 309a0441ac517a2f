/*
 * Stores user-added music in ObjectBox and converts it to a MusicItem. The ObjectBox id becomes
 * the item id, and musicFilePath becomes musicPath.
 */
package com.bi.minivideo.main.music.db

import com.bi.musicstore.music.MusicItem
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/** A piece of music the user added (ObjectBox entity). */
@Entity
class ObveTix {
    @Id
    var id: Long = 0
    var name: String? = null
    var resourceUrl: String? = null
    var musicFilePath: String? = null
    var coverPath: String? = null
    var duration: Int = 0

    fun toMusicItem(): MusicItem = MusicItem(id, name, musicFilePath, coverPath, duration)
}
