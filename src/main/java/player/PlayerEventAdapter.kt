package player

/** Player events a screen may handle; each does nothing unless overridden. */
open class PlayerEventAdapter {
    open fun onBufferEnd() {}

    open fun onFirstFrameShow(width: Long, height: Long) {}

    open fun onRepeatlyPlayVideo(duration: Long, position: Long, loopCount: Long) {}
}
