package com.ai.wallpaper

import android.content.Context

interface WallpaperService {
    /** Sets the video at [path] (a file path or content URI) as live wallpaper, at [volume] 0..1. */
    fun setVideoWallpaper(context: Context, path: String, volume: Float)

    /** The video size, {width, height}, to crop a wallpaper video to for this screen. */
    fun getVideoOptionWH(screenWidth: Int, screenHeight: Int): IntArray?
}
