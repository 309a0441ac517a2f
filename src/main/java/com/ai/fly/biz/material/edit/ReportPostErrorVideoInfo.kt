/*
 * Returns media info for the constructor's video path, ignores its string argument, and throws
 * when MediaUtils finds none.
 */
package com.ai.fly.biz.material.edit

import com.ai.fly.utils.MediaUtils
import com.ai.fly.utils.VideoMediaInfo

internal class ReportPostErrorVideoInfo constructor(
    private val videoPath: String
) : (String) -> VideoMediaInfo {
    override fun invoke(it: String): VideoMediaInfo {
        return MediaUtils.getVideoMediaInfo(videoPath) ?: throw Exception("videoMediaInfo is null")
    }
}
