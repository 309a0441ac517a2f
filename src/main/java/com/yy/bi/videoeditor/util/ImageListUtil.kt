package com.yy.bi.videoeditor.util

import com.yy.bi.videoeditor.bean.VideoEditBean
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf

/** Reads what kind of effect video a uiinfo describes. */
object ImageListUtil {
    /** Merged when the uiinfo has a merged video, a list when it has videos, else null. */
    @JvmStatic
    fun getVideoType(videoConfig: UIInfoConf.VideoConfig?): VideoEditBean.VideoType? = when {
        videoConfig?.mergedVideo != null -> VideoEditBean.VideoType.MERGED_VIDEO
        !videoConfig?.videos.isNullOrEmpty() -> VideoEditBean.VideoType.VIDEO_LIST
        else -> null
    }

    @JvmStatic
    fun getVideoList(videoConfig: UIInfoConf.VideoConfig?): List<UIInfoConf.Video>? = videoConfig?.videos
}
