package com.dralavo.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ai.fly.R

/**
 * One tab of the home screen's tab bar. Its tag (android:tag) names the tab and app:tabSelected marks the tab shown first; a tap tells the
 * hosting Activity (an [OnTabItemChangedListener]) before the tab becomes the selected one of its bar.
 */
class MainTabItemLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnTabItemChangedListener {
        fun onTabItemChanged(layout: MainTabItemLayout?)
    }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MainTabItemLayout)
        isSelected = a.getBoolean(R.styleable.MainTabItemLayout_tabSelected, false)
        a.recycle()
        isClickable = true
        setOnClickListener {
            (context as? OnTabItemChangedListener)?.onTabItemChanged(this)
            select()
        }
    }

    fun getTabTag(): String = tag?.toString() ?: ""

    /** Selects this tab and unselects the other tabs of its bar. */
    fun select() {
        val bar = parent as? ViewGroup
        if (bar != null) {
            for (i in 0 until bar.childCount) {
                val child = bar.getChildAt(i)
                if (child is MainTabItemLayout) child.isSelected = child === this
            }
        } else {
            isSelected = true
        }
    }
}
