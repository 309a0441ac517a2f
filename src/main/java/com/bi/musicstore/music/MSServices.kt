package com.bi.musicstore.music

import java.io.Serializable

/** What the music store shows and cuts for the screen that opened it. */
object MSServices {
    @JvmStatic
    var launchOption = MSLaunchOption()
}

/** Songs of [minDurationMs]..[maxDurationMs] are listed; a clip of [clipDurationS] seconds is cut. */
class MSLaunchOption(
    val minDurationMs: Long = 0,
    val maxDurationMs: Long = Long.MAX_VALUE,
    val clipDurationS: Int = 15,
) : Serializable
