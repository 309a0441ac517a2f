/*
 * Clips everything the ImageView draws to a rounded rectangle covering the whole view; with a
 * radius of zero or less it draws exactly as its parent class does.
 */
package com.yy.bi.videoeditor.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.yy.bi.videoeditor.R

/** An ImageView whose content is clipped to rounded corners (attribute veCornerRadius). */
open class VeCornerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * The setter redraws the view and also runs from init, so a radius read from XML applies from
     * the first draw.
     */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val clipPath = Path()
    private val rect = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.VeCornerImageView, defStyleAttr, 0)
        cornerRadius = a.getDimension(R.styleable.VeCornerImageView_veCornerRadius, 0f)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        if (cornerRadius <= 0f) {
            super.onDraw(canvas)
            return
        }
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Path and rect are reused across draws, so reset drops the previous shape before the
        // current size is added.
        clipPath.reset()
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }
}
