package com.dralavo.vod.performer

import android.content.Context
import android.view.ViewGroup
import com.yy.transvod.player.PlayerOptions
import com.yy.transvod.player.VodPlayer
import player.PlayerEventHandler

/** One video player for a screen: its view moves to the page that plays, and it plays one URL at a time. */
class VodPerformerImpl(private val context: Context?, private val options: PlayerOptions) {
    private var player: VodPlayer? = null

    fun initialize() {
        if (player == null && context != null) player = VodPlayer(context, options)
    }

    fun setTextureParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) {
        val view = player?.playerView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        parent.addView(view, layoutParams)
    }

    fun setEventListener(handler: PlayerEventHandler) {
        player?.setOnPlayerEventListener(handler)
    }

    fun currentUrl(): String? = player?.dataSource

    /** Plays [url] from [startMs]. */
    fun play(url: String, startMs: Int) {
        player?.run {
            setDataSource(url)
            seekTo(startMs.toLong())
            start()
        }
    }

    fun seekTo(ms: Int) {
        player?.seekTo(ms.toLong())
    }

    fun resume() {
        player?.resume()
    }

    fun pause() {
        player?.pause()
    }

    fun release() {
        player?.release()
        player = null
    }
}
