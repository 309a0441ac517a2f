/*
 * Paints a blurred rounded-rectangle shadow behind the children, inset by shadowRadius so the blur
 * stays inside the view. The shadow fields are plain vars with no redraw of their own; a change
 * shows on the next draw, which invalidateShadow or a size change brings about.
 */
package com.yy.bi.videoeditor.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/** A frame that draws a rounded shadow under its content, offset down by [dy]. */
class VeShadowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var dy = 0f
    var cornerRadius = 0f
    var shadowRadius = 0f
    var shadowColor = 0
    private var invalidateOnSizeChanged = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        // FrameLayout skips onDraw by default; without this no shadow is painted.
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setInvalidateShadowOnSizeChanged(invalidate: Boolean) {
        invalidateOnSizeChanged = invalidate
    }

    fun invalidateShadow() {
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (invalidateOnSizeChanged) invalidateShadow()
    }

    override fun onDraw(canvas: Canvas) {
        if (shadowRadius > 0f && shadowColor != 0) {
            paint.color = Color.TRANSPARENT
            paint.setShadowLayer(shadowRadius, 0f, dy, shadowColor)
            // E.g. a 200x100 view with shadowRadius 10 gets the rect (10,10)-(190,90); dy shifts
            // only the shadow, not the rect.
            rect.set(shadowRadius, shadowRadius, width - shadowRadius, height - shadowRadius)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
        super.onDraw(canvas)
    }
}
