/*
 * Describes one input file, picture or video per its type, with its duration, size, decoding and
 * audio flags and a mutable list of clip points. Instances sort by duration alone, while equality
 * and hashing use every field. So two different files of equal duration compare as 0 yet are not
 * equal.
 */
package com.yy.bi.videoeditor.cropper

/**
 * 输入的视频文件
 */
class InputVideoInfo(
        var path: String,
        var duration: Long,
        val enableDecorder: Boolean,
        val removeAudio: Boolean,
        val width: Int,
        val height: Int,
        var clipList: MutableList<Long>,
        val type: SmartClipVideoTask.InputMediaType // 输入文件的类型，图片还是视频
) : Cloneable, Comparable<InputVideoInfo> {
    /**
     * Takes duration after the two flags, unlike the primary constructor, and starts with a fresh
     * empty clip list.
     */
    constructor(path: String,
                enableDecorder: Boolean,
                removeAudio: Boolean,
                duration: Long,
                width: Int,
                height: Int,
                type: SmartClipVideoTask.InputMediaType
    ) : this(path, duration, enableDecorder, removeAudio, width, height, ArrayList<Long>(), type)


    /**
     * Object.clone makes a shallow copy, so the copy shares the same clipList object and edits to
     * one list show in both.
     */
    public override fun clone(): InputVideoInfo = super.clone() as InputVideoInfo

    /**
     * Ascending by duration: durations 3000 and 5000 give -1, so a sort puts the shorter input
     * first.
     */
    override fun compareTo(other: InputVideoInfo): Int = when {
        duration > other.duration -> 1
        duration == other.duration -> 0
        else -> -1
    }


    /**
     * Prints only path and duration, though equality also checks the flags, size, clip list and
     * type.
     */
    override fun toString(): String {
        return "InputVideoInfo(path='$path', duration=$duration)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InputVideoInfo) return false

        return path == other.path &&
                duration == other.duration &&
                enableDecorder == other.enableDecorder &&
                removeAudio == other.removeAudio &&
                width == other.width &&
                height == other.height &&
                clipList == other.clipList &&
                type == other.type
    }

    /**
     * path, duration and clipList are mutable and all feed the hash, so changing them moves an
     * object already kept in a hash set or map to a different hash.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + (if (enableDecorder) 1 else 0)
        result = 31 * result + (if (removeAudio) 1 else 0)
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + clipList.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

}
