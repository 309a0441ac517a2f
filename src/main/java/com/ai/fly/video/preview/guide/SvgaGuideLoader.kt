package com.ai.fly.video.preview.guide

import com.opensource.svgaplayer.SVGADrawable

/** Loading of the share guide's SVGA animation. */
class SvgaGuideLoader {
    /** Gets the animation once it is parsed. */
    fun interface DrawableCallback {
        fun onDrawableReady(drawable: SVGADrawable)
    }
}
