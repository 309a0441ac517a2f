package com.yy.bi.videoeditor.bean

/** Kinds of effect video a template's uiinfo describes. */
class VideoEditBean {
    enum class VideoType {
        /** Several recorded clips placed side by side in one video. */
        MERGED_VIDEO,

        /** A list of videos the effect plays. */
        VIDEO_LIST
    }
}
