/*
 * Logs each playback completion reported by the player view, adding no other behaviour.
 */
package com.ai.material.videoeditor3.ui.playerview

import com.yy.skymedia.SkyEditPlayerView
import com.dralavo.log.Logger

internal object CompletionLogger : SkyEditPlayerView.OnCompletionListener {
    override fun onCompletion(view: SkyEditPlayerView?) {
        Logger.d("VideoPlayerFragment", "onCompletionListener() called")
    }
}
