/*
 * Shows a text tip centred above a reference view. The constructor only inflates and configures
 * the window. show sets the text, measures the content and positions it, so the same instance can
 * be shown again with new text.
 */
package com.yy.bi.videoeditor.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.yy.bi.videoeditor.R

/**
 * popup windows that show tips above the given view
 *
 */
class TipsPopupWindow(context: Context) : PopupWindow(context) {

    private val tipsTextView: TextView

    init {
        val inflater = LayoutInflater.from(context)
        val layout =
            inflater.inflate(R.layout.video_editor_popup_tips, null)
        contentView = layout

        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Found once and reused by every show call.
        tipsTextView = contentView.findViewById<View>(R.id.tips_text) as TextView

        isOutsideTouchable = true

        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show(refView: View, tipText: String) {
        // The text is set before measuring so the measured width and height fit the new tip.
        tipsTextView.text = tipText

        //测量自己的View宽高
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val location = IntArray(2)
        refView.getLocationOnScreen(location)
        // Centres the tip horizontally on refView and places its bottom edge at refView's top.
        val x = location[0] - (contentView.measuredWidth / 2 - refView.width / 2)
        val y = location[1] - contentView.measuredHeight
        showAtLocation(refView, Gravity.NO_GRAVITY, x, y)
    }

}
