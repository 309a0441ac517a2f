package player

import android.view.View
import com.yy.transvod.player.VodPlayer

/** Hands the player's events to [adapter] while [view], the page showing the video, is on screen. */
class PlayerEventHandler(private val view: View, private val adapter: PlayerEventAdapter) : VodPlayer.OnPlayerEventListener {
    override fun onFirstFrameShow(width: Long, height: Long) {
        if (view.isAttachedToWindow) adapter.onFirstFrameShow(width, height)
    }

    override fun onBufferEnd() {
        if (view.isAttachedToWindow) adapter.onBufferEnd()
    }

    override fun onLoopPlay(duration: Long, position: Long, loopCount: Long) {
        if (view.isAttachedToWindow) adapter.onRepeatlyPlayVideo(duration, position, loopCount)
    }
}
