/*
 * Describes one clip to cut from an input: its source, its time range, where the output is
 * written, an optional image effect and resource path, and its position index out of total.
 * Equality and hashing cover all seven fields, so two infos that differ only in index are
 * distinct.
 */
package com.yy.bi.videoeditor.cropper

import com.yy.bi.videoeditor.pojo.InputBean

/**
 * 需要裁剪的视频信息
 */
class ClipVideoInfo(
        val inputInfo: InputVideoInfo,
        val clipRange: Pair<Long, Long>,
        val outputPath: String,
        val imageEffect: InputBean.ImageEffect?,
        val resPath: String?,
        var index: Int,
        val total: Int
) {
    override fun toString(): String {
        return "ClipVideoInfo(inputInfo=$inputInfo, clipRange=$clipRange, outputPath='$outputPath', imageEffect=$imageEffect, resPath=$resPath, index=$index, total=$total)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClipVideoInfo) return false

        return inputInfo == other.inputInfo &&
                clipRange == other.clipRange &&
                outputPath == other.outputPath &&
                imageEffect == other.imageEffect &&
                resPath == other.resPath &&
                index == other.index &&
                total == other.total
    }

    /**
     * Uses the usual 31-multiplier chain; a null effect or resource path adds 0, matching equals,
     * which treats two nulls as equal.
     */
    override fun hashCode(): Int {
        var result = inputInfo.hashCode()
        result = 31 * result + clipRange.hashCode()
        result = 31 * result + outputPath.hashCode()
        result = 31 * result + (imageEffect?.hashCode() ?: 0)
        result = 31 * result + (resPath?.hashCode() ?: 0)
        // index is a var and is hashed, so changing it after the object is stored in a hash set or
        // map leaves it filed under its old hash.
        result = 31 * result + index
        result = 31 * result + total
        return result
    }
}
