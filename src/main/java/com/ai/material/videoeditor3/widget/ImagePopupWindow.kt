/*
 * Builds its two-item row once in init. Each show stores the data that the next click passes on,
 * and every click closes the menu before the listener runs.
 */
package com.ai.material.videoeditor3.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.ai.material.videoeditor3.R

/** The choose / crop menu shown over an input's image; [show] passes [data] back to the listener. */
class ImagePopupWindow(context: Context?) : PopupWindow(context) {

    /**
     * Every callback has an empty body, so a listener overrides only the clicks it needs.
     */
    abstract class ClickListener {
        open fun onChooseClick(data: Any?) {}
        open fun onCropClick(data: Any?) {}
        open fun onReplaceClick(data: Any?) {}
    }

    private var listener: ClickListener? = null
    private var data: Any? = null

    init {
        val menu = LinearLayout(context)
        menu.orientation = LinearLayout.HORIZONTAL
        // The replace item fires onChooseClick and then onReplaceClick with the same data, so
        // either override hears it.
        menu.addView(item(context, R.string.video_editor_replace) { listener?.onChooseClick(data); listener?.onReplaceClick(data) })
        menu.addView(item(context, R.string.video_editor_crop) { listener?.onCropClick(data) })
        contentView = menu
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        // With focus and outside touch both on, a tap outside closes the menu.
        isOutsideTouchable = true
    }

    private fun item(context: Context?, text: Int, action: () -> Unit) = TextView(context).apply {
        setText(text)
        setPadding(24, 16, 24, 16)
        setOnClickListener {
            dismiss()
            action()
        }
    }

    fun setOnClickListener(listener: ClickListener) {
        this.listener = listener
    }

    /**
     * A call without data resets it to null. The popup sits centred in the anchor's window.
     */
    fun show(anchor: View, data: Any? = null) {
        this.data = data
        showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }
}
