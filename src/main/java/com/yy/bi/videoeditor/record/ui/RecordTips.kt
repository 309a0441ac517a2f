/*
 * Styles itself once in init as white text on a rounded, semi-transparent black background, so it
 * looks the same when made from XML or from code.
 */
package com.yy.bi.videoeditor.record.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A one-line hint bubble over the camera preview. */
class RecordTips @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        setTextColor(Color.WHITE)
        // 8dp converted to pixels, for example 24px at density 3; it is doubled for the side
        // padding and as the corner radius.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
        background = GradientDrawable().apply {
            setColor(0x99000000.toInt())
            cornerRadius = pad * 2f
        }
    }
}
