package com.yy.bi.videoeditor.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** A modal spinner with an optional text, shown while the editor works. */
class VeCommonLoadingDialog : DialogFragment() {
    private var loadingText: String? = null
    private var textView: TextView? = null
    private var dismissListener: OnDismissListener? = null

    interface OnDismissListener {
        fun onDismiss()
    }

    init {
        isCancelable = false
    }

    fun setLoadingText(text: String?) {
        loadingText = text
        textView?.text = text
    }

    fun setDismissListener(listener: OnDismissListener?) {
        dismissListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
    }

    fun showLoading(activity: FragmentActivity, tag: String) {
        val fm = activity.supportFragmentManager
        if (isAdded || fm.isStateSaved) return
        show(fm, tag)
    }

    /**
     * Dismisses the dialog if it is showing or its show is still to be committed: show() gives the
     * dialog its fragment manager at once but adds it later, so isAdded alone misses a quick hide.
     */
    @Suppress("DEPRECATION")
    fun hide() {
        if (fragmentManager != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            textView = TextView(context).also {
                it.text = loadingText
                addView(it)
            }
        }
    }
}
