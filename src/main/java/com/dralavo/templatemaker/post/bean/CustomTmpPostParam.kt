package com.dralavo.templatemaker.post.bean

/** A user template to post: the effect result video, its config, and its background video (by id or local path). */
class CustomTmpPostParam(
    var bgVideoId: Long = 0,
    var bgVideoLocalPath: String = "",
    var effectResultVideoPath: String? = null,
    var config: String? = null,
    var minVersion: Int = 0
)
