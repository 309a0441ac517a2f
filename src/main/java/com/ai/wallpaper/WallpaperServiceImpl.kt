package com.ai.wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ai.fly.R
import com.dralavo.commonutil.util.ToastUtil
import org.greenrobot.eventbus.EventBus
import tv.athena.annotation.ServiceRegister

/**
 * Keeps the chosen video for [VideoLiveWallpaper] and asks the system to make it the live
 * wallpaper; when it already is, the wallpaper switches to the new video and
 * [EBSetWallpaperAgain] is posted.
 */
@ServiceRegister(serviceInterface = WallpaperService::class)
class WallpaperServiceImpl : WallpaperService {
    override fun setVideoWallpaper(context: Context, path: String, volume: Float) {
        VideoLiveWallpaper.save(context, path, volume)
        if (VideoLiveWallpaper.isActive()) {
            EventBus.getDefault().post(EBSetWallpaperAgain())
            return
        }
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(context, VideoLiveWallpaper::class.java))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtil.showToast(R.string.str_live_wallpaper_fail)
        }
    }

    /** The screen's shape at most 960 pixels high, the width even. */
    override fun getVideoOptionWH(screenWidth: Int, screenHeight: Int): IntArray? {
        if (screenWidth <= 0 || screenHeight <= 0) return null
        val height = minOf(screenHeight, 960)
        return intArrayOf((screenWidth.toLong() * height / screenHeight).toInt() and 1.inv(), height)
    }
}
