/*
 * Player events for the banner: when buffering ends, it seeks the fragment's shared performer to
 * the fragment's currentPosition; the other overrides only call the adapter.
 */
package com.ai.fly.pay.inapp.banner

import player.PlayerEventAdapter

class PlaybackCallback(val fragment: BannerFragment) : PlayerEventAdapter() {

    override fun onBufferEnd() {
        super.onBufferEnd()
        fragment.performer?.seekTo(fragment.currentPosition)
    }

    override fun onFirstFrameShow(width: Long, height: Long) {
        super.onFirstFrameShow(width, height)
    }


    override fun onRepeatlyPlayVideo(duration: Long, position: Long, loopCount: Long) {
        super.onRepeatlyPlayVideo(duration, position, loopCount)
    }
}
