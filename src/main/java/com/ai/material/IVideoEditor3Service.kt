package com.ai.material

import android.content.Context

/** The "pro" video editor module. */
interface IVideoEditor3Service {
    /** Sets up the editing engine's logging and feeds it the Venus models as they load. */
    fun init()

    fun startProHomeActivity(context: Context)
}
