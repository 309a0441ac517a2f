package com.ai.fly.pay.inapp.banner

import player.PlayerEventAdapter

class PlaybackCallback(val fragment: BannerFragment) : PlayerEventAdapter() {

    /**
     * Each time buffering ends, playback seeks to the fragment's stored position, 0 until
     * setPlayPosition is called.
     */
    override fun onBufferEnd() {
        super.onBufferEnd()
        fragment.performer?.seekTo(fragment.currentPosition)
    }

    override fun onFirstFrameShow(p0: Long, p1: Long) {
        super.onFirstFrameShow(p0, p1)
    }


    override fun onRepeatlyPlayVideo(p0: Long, p1: Long, p2: Long) {
        super.onRepeatlyPlayVideo(p0, p1, p2)
    }
}
