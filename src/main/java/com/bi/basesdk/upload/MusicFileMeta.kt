package com.bi.basesdk.upload

/** A music file the user uploaded: its name, its URL on the server, the local copy and its length in seconds. */
class MusicFileMeta(
    val musicName: String?,
    val resourceUrl: String?,
    val filePath: String?,
    val duration: Int,
)
