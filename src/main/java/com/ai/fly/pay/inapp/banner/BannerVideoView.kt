package com.ai.fly.pay.inapp.banner

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.ai.fly.pay.R
import com.dralavo.vod.performer.VodPerformerImpl

/**
 * A banner page: the player's view goes into [textureParent], under a cover shown until the page
 * plays. A tap pauses or resumes the page's playback.
 */
class BannerVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val textureParent: ViewGroup = FrameLayout(context)
    private val cover = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(R.drawable.pay_img_header)
    }
    private var performer: VodPerformerImpl? = null
    private var paused = false

    init {
        addView(textureParent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener {
            val player = performer ?: return@setOnClickListener
            if (paused) player.resume() else player.pause()
            paused = !paused
        }
    }

    /** This page now plays through [performer]. */
    fun setViewAction(performer: VodPerformerImpl?) {
        this.performer = performer
        paused = false
        cover.visibility = GONE
    }

    /** The player already holds this page's video, so nothing has to load before it shows. */
    fun onChangeToSameUrl() {
        cover.visibility = GONE
    }
}
