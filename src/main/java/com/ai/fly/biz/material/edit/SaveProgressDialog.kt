package com.ai.fly.biz.material.edit

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ai.fly.R
import com.ai.fly.base.widget.CommonProgressDialog

/** The progress dialog of a make (export and save), with a close button that stops the make when shown. */
class SaveProgressDialog(activity: Activity) : CommonProgressDialog(activity) {
    private val closeBtn = TextView(activity).apply {
        setText(R.string.cancel)
        visibility = View.GONE
    }

    init {
        (findViewById<View>(R.id.progress_message).parent as ViewGroup).addView(closeBtn)
    }

    fun setShowCloseBtn(show: Boolean) {
        closeBtn.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setOnCloseClickListener(listener: View.OnClickListener) {
        closeBtn.setOnClickListener(listener)
    }
}
