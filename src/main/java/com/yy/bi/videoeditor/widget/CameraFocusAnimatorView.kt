/*
 * Shows a focus marker image that fades in, pulses its scale and then hides itself.
 * startFocusAnimation builds one AnimatorSet on first use and reuses it. Its listener makes the
 * view visible when the set starts and GONE when it ends or is cancelled, so callers only position
 * the view and call the method.
 */
package com.yy.bi.videoeditor.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.yy.bi.videoeditor.R

/**
 * <pre>
 *     desc   :   相机聚焦
 * </pre>
 */
class CameraFocusAnimatorView : AppCompatImageView {

    /**
     * Created lazily by startFocusAnimation and kept for later calls.
     */
    private var animatorSet: AnimatorSet? = null
    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(
        context,
        set,
        defStyleAttr
    ) {
        init(context, set)
    }

    fun init(context: Context?, set: AttributeSet?) {
        setImageResource(R.drawable.video_editor_ic_focus)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * 播放聚焦动画
     */
    fun startFocusAnimation() {
        if (animatorSet == null) {
            animatorSet = AnimatorSet()
            //alpha动画
            val alphaAnim =
                ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).setDuration(200)
            //缩放动画
            val scaleXAnim = ObjectAnimator.ofFloat(
                this,
                View.SCALE_X,
                1.0f,
                1.1f,
                0.95f,
                1.0f,
                0.95f
            ).setDuration(1200)
            val scaleYAnim = ObjectAnimator.ofFloat(
                this,
                View.SCALE_Y,
                1.0f,
                1.1f,
                0.95f,
                1.0f,
                0.95f
            ).setDuration(1200)
            // Both scale animators are ordered after the 200 ms fade, so they run together once it
            // finishes, about 1400 ms in all.
            animatorSet!!.play(alphaAnim).before(scaleXAnim).before(scaleYAnim)
            animatorSet!!.addListener(object : AnimatorListenerAdapter() {
                // Visibility is driven by these callbacks, so the view can stay GONE between focus
                // events.
                override fun onAnimationStart(animation: Animator) {
                    if (visibility != VISIBLE) {
                        visibility = VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (visibility == VISIBLE) {
                        visibility = GONE
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (visibility == VISIBLE) {
                        visibility = GONE
                    }
                }
            })
        }
        // Cancelling first makes a running animation restart from the fade-in; the cancel callback
        // hides the view and the start callback shows it again.
        animatorSet!!.cancel()
        animatorSet!!.start()
    }

}
