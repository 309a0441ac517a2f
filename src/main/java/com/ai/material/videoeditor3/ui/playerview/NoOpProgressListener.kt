/*
 * Receives player progress callbacks and discards them, so progress reports have no effect.
 */
package com.ai.material.videoeditor3.ui.playerview

import com.yy.skymedia.SkyEditPlayerView

internal object NoOpProgressListener : SkyEditPlayerView.OnProgressListener {
    override fun onProgress(current: Double, total: Double) {
        // Progress updates are ignored.
    }
}
