package com.ai.fly.utils

/** A video file's facts: size in bytes, duration in ms, frame size in pixels. */
data class VideoMediaInfo(val size: Long, val duration: Long, val width: Int, val height: Int)
