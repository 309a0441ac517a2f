/*
 * Tracks the partial results of uploading a material (local cover, remote cover, video media info,
 * background video URL, final material URL) and reduces them to one progress code. status() checks
 * the fields from the furthest stage back to the earliest and returns the first one that is set,
 * so a caller can resume the upload from that point. The codes are plain Int constants grouped in
 * a source-only annotation.
 */
package com.ai.material.pro.post.bean

import android.text.TextUtils
import com.ai.fly.utils.VideoMediaInfo

data class ProMaterialUploadPendingData(

    /**
     * 本地视频封面地址
     */
    var localVideoCover: String? = null,

    /**
     * 远端封面地址
     */
    var videoCoverUrl: String? = null,

    /**
     * 背景视频地址
     */
    var bgVideoUrl: String? = null,

    /**
     * 视频文件地址
     */
    var proMaterialUrl: String? = null,

    var videoMediaInfo: VideoMediaInfo? = null
) {

    /**
     * Empty strings count as unset. Example: with bgVideoUrl and localVideoCover both set, the
     * second check matches and 5 is returned, and the cover is never looked at.
     */
    fun status(): Int {
        if (!TextUtils.isEmpty(proMaterialUrl)) {
            return Status.READY_PRO_MATERIAL_URL
        }

        if (!bgVideoUrl.isNullOrEmpty()) {
            return Status.READY_URL_VIDEO
        }

        if (videoMediaInfo != null) {
            return Status.READY_VIDEO_INFO
        }

        if (!videoCoverUrl.isNullOrEmpty()) {
            return Status.READY_URL_COVER
        }

        if (!localVideoCover.isNullOrEmpty()) {
            return Status.READY_LOCAL_COVER
        }
        return Status.READY_NONE
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class Status {
        companion object {

            /**
             * 没有本地封面也没有视频信息，重新生成封面
             */
            const val READY_NONE = 0

            /**
             * 有本地封面，上传封面
             */
            const val READY_LOCAL_COVER = 1

            /**
             * 已经有封面URL，可以重新上传本地视频然后上传成功发送接口
             */
            const val READY_URL_COVER = 3

            /**
             * 已经有背景视频URL，可以上传本地视频然后上传成功发送接口
             */
            const val READY_URL_VIDEO = 5

            /**
             * 有视频信息，上传背景视频
             */
            const val READY_VIDEO_INFO = 6

            /**
             * 成品视频URL，上传接口
             */
            const val READY_PRO_MATERIAL_URL = 7
        }
    }
}
