/*
 * Describes one change from a source path to a destination path, with optional trim times, a rect
 * and sizes; everything after the two paths defaults to zero or null.
 */
package com.ai.material.videoeditor3.ui.collector

import android.graphics.Rect

data class Modification(
    val srcPath: String,
    val dstPath: String,

    //for video
    var trimStartTimeMs: Long = 0L,
    var trimEndTimeMs: Long = 0L,
    var rect: Rect? = null,
    var srcWidth: Int = 0,
    var srcHeight: Int = 0,
    var outputWidth: Int = 0,
    var outputHeight: Int = 0,

    var skyName: MutableList<String>? = null,
)
