package com.ai.fly.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.R
import androidx.appcompat.widget.Toolbar

/** The app's title bar. */
class AppToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {
    /** The title also goes to the toolbar's own title view (toolbarTitleTv), where its custom row has one. */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        findViewById<TextView>(com.ai.fly.R.id.toolbarTitleTv)?.text = title
    }

    /** Shows or hides the toolbar's "Pro" badge (a child with id actionProView), where it has one. */
    fun showActionProView(show: Boolean) {
        findViewById<View>(com.ai.fly.R.id.actionProView)?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
