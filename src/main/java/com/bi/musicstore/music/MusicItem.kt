package com.bi.musicstore.music

/** A piece of music the user can pick; [musicPath] is the local file. [duration] in seconds. */
class MusicItem(
    val id: Long = 0,
    val name: String? = null,
    val musicPath: String? = null,
    val coverPath: String? = null,
    val duration: Int = 0,
) : java.io.Serializable
