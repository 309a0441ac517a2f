/*
 * Animates an integer from startValue to endValue on a strongly decelerating curve and passes each
 * new value to a listener. Call configure first, then start on the UI thread; the helper is its
 * own update listener, and lastValue drops repeated frames so onValueChanged fires only when the
 * integer changes.
 */
package com.yy.bi.videoeditor.utils

import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import androidx.annotation.UiThread

class IntAnimationHelper : ValueAnimator.AnimatorUpdateListener {

    var startValue: Int = 0

    var endValue: Int = 0

    var duration: Long = 0

    var listener: OnValueChangeListener? = null

    var lastValue: Int = -1

    /**
     * 记录ValueAnimator，用于终止动画
     */
    var animator: ValueAnimator? = null

    fun configure(startValue: Int, endValue: Int, duration: Long, listener: OnValueChangeListener) {
        this.startValue = startValue
        this.endValue = endValue
        this.duration = duration
        this.listener = listener
    }

    @UiThread
    fun start() {
        // Ignores the call while the held animator is started or running, so repeated calls do not
        // stack animators.
        if (animator?.isStarted != true && animator?.isRunning != true) {
            animator = ValueAnimator.ofInt(startValue, endValue).apply {
                this.duration = this@IntAnimationHelper.duration
                interpolator = DecelerateInterpolator(3f)
                addUpdateListener(this@IntAnimationHelper)
            }.also {
                it.start()
            }
        }
    }

    fun cancel() {
        animator?.cancel()
    }

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        animation?.let {
            val value = it.animatedValue as Int

            // lastValue is not reset by start, so a new run skips its first value if it equals the
            // last one reported.
            if (value != lastValue) {
                listener?.onValueChanged(value)
                lastValue = value
            }
        }
    }

    /**
     * 值变化监听器
     */
    interface OnValueChangeListener {
        fun onValueChanged(value: Int)
    }

}
