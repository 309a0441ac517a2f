/*
 * Holds a Gson-mapped, serializable config for a frame sequence: the frame path list, minimum and
 * maximum video length, and a venus type that defaults to none.
 */
package com.yy.bi.videoeditor.pojo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SequenceFrameCfg(
    @SerializedName("path_list")
    var framePathList: List<String>? = null,
    @SerializedName("min_length")
    var minVideoLen: Long = 1000,
    @SerializedName("max_length")
    var maxVideoLen: Long = 30000,
    @SerializedName("venus_type")
    var venus: Int = VENUS_NONE    //默认不需要识别

) : Serializable {
    /**
     * These are the values compared against venus; VENUS_NONE (-1) is the constructor default.
     */
    companion object {
        /**
         * 不需要识别
         */
        const val VENUS_NONE = -1

        /**
         * 图片抠图
         */
        const val VENUS_SEGMENT = 1

        /**
         * 头发
         */
        const val VENUS_HAIR = 2

        /**
         * 天空
         */
        const val VENUS_SKY = 3

        /**
         * 衣服
         */
        const val VENUS_CLOTHES = 4
    }
}
