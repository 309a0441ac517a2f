/*
 * save writes the path and volume into private preferences that every engine reads. An engine
 * counts itself from onCreate to onDestroy for isActive. It listens for preference changes from
 * surface creation to surface destruction and rebuilds its player when they change while visible.
 * Visibility starts and stops playback, so a hidden engine holds no player.
 */
package com.ai.wallpaper

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder

/** The live wallpaper: plays the saved video (file path or content URI) round and round. */
class VideoLiveWallpaper : android.service.wallpaper.WallpaperService() {
    companion object {
        private const val PREFS = "video_live_wallpaper"

        /** Engines alive in this process: the app's wallpaper is the one set (or being previewed). */
        @Volatile
        private var engines = 0

        fun isActive(): Boolean = engines > 0

        /**
         * apply writes in the background; engines hear the change through their preference
         * listeners.
         */
        fun save(context: Context, path: String, volume: Float) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("path", path).putFloat("volume", volume).apply()
        }
    }

    override fun onCreateEngine(): Engine = VideoEngine()

    inner class VideoEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {
        private val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private var player: MediaPlayer? = null

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            engines++
        }

        override fun onDestroy() {
            engines--
            super.onDestroy()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            prefs.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (isVisible) play(surfaceHolder)
        }

        private fun play(holder: SurfaceHolder) {
            stop()
            // Nothing plays until save has run, and an unset volume is 0, which is silent.
            val path = prefs.getString("path", null) ?: return
            val volume = prefs.getFloat("volume", 0f)
            val p = MediaPlayer()
            try {
                p.setDataSource(this@VideoLiveWallpaper, Uri.parse(if (path.contains("://")) path else "file://$path"))
                p.setSurface(holder.surface)
                p.isLooping = true
                p.setVolume(volume, volume)
                p.setOnPreparedListener { it.start() }
                p.prepareAsync()
                // The player is kept only once preparation is under way. A failing source is
                // released below, and player stays null from the stop above.
                player = p
            } catch (e: Exception) {
                p.release()
            }
        }

        private fun stop() {
            player?.release()
            player = null
        }

        /** Plays only while shown. */
        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) play(surfaceHolder) else stop()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // The listener is unregistered first, so a late change cannot start a player on a
            // surface that is going away.
            prefs.unregisterOnSharedPreferenceChangeListener(this)
            stop()
            super.onSurfaceDestroyed(holder)
        }
    }
}
