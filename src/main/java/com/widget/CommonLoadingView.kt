/*
 * A full-screen overlay view that inflates its layout into itself and can add itself to an
 * activity's content frame. show and hide switch between visible and gone and keep the isShowing
 * flag in step. init decides whether the view swallows touches by making it clickable.
 */
package com.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.ai.fly.R

class CommonLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    private var isShowing = false
    private var mIntercept: Boolean = false

    init {
        View.inflate(context, R.layout.common_loading_view, this)
        // This runs while mIntercept is still false, so a new view is not clickable until
        // init(true) is called.
        init(mIntercept)
    }

    fun attachToParent(activity: Activity?) {
        if (activity == null) {
            return
        }
        val content = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
        content.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun hide() {
        isShowing = false
        visibility = View.GONE
    }

    fun init(interceptTouch: Boolean) {
        mIntercept = interceptTouch
        isClickable = interceptTouch
    }

    fun isShowing(): Boolean {
        return isShowing
    }

    fun show() {
        isShowing = true
        visibility = View.VISIBLE
    }
}
