/*
 * Draws a circular record button with a progress arc and a countdown, and exposes the setters that
 * drive it. The recording and recordFinish setters redraw and call the open hooks recordStart and
 * recordFinish, which subclasses override to animate. Clicks reach pressListener.onPress only
 * while idle, and onPause reports onPressCancel for a recording that has not finished.
 * onSizeChanged copies the view size into buttonWidth and buttonHeight, and every drawing
 * coordinate is measured from these two values.
 */
package com.yy.bi.videoeditor.record.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dralavo.commonutil.util.DimensionUtil
import java.util.Locale

open class EffectRecordButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * When true, dispatchTouchEvent drops every touch, so the click listener never fires.
     */
    var isCameraComponent = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * This paint reads outerWidth, whose lazy delegate is declared further down. It is first read
     * in onDraw, after construction, so it must not be read in an init block placed above
     * outerWidth.
     */
    val outerCirclePaint by lazy {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#ffFF6C1D")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outerWidth
        paint
    }

    fun resetProgress() {
        progress = 1f
    }

    /**
     * 是否绘制内部实心圆
     */
    var drawInner = true
        set(value) {
            field = value
            invalidate()
        }
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Setting true first clears recording, which zeroes progress and calls recordStart. It then
     * sets progress to 1 and calls recordFinish, so a subclass gets both hooks in that order.
     * Setting false only redraws.
     */
    var recordFinish = false
        set(value) {
            field = value
            if(recordFinish) {
                recording = false
                resetProgress()
                recordFinish()
            }
            invalidate()
        }
    var recording = false
        set(value) {
            // Repeated values are ignored. Any real change, starting or stopping, zeroes progress
            // and calls recordStart.
            if (field != value) {
                field = value
                progress = 0f
                recordStart()
                invalidate()
            }
        }

    /**
     * Java sees these setters as setWidth and setHeight. onSizeChanged keeps both equal to the
     * laid-out size.
     */
    @set:JvmName("setWidth")
    var buttonWidth = 0f
    @set:JvmName("setHeight")
    var buttonHeight = 0f
    var max = 1000f
    val innerCirclePaint by lazy {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#ffFF6C1D")
        paint.style = Paint.Style.FILL
        paint
    }
    init {
        innerCirclePaint
    }


    open fun recordStart(){

    }

    open fun recordFinish() {

    }

    val textPaint by lazy {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.textSize = DimensionUtil.dp2px(24f).toFloat()
        paint
    }

    init {
        textPaint
    }

    val drawRect by lazy { RectF() }
        val outerWidth by lazy { DimensionUtil.dp2px(4f).toFloat() }
        val radius by lazy { DimensionUtil.dp2px(11f).toFloat() }
        val textBounds by lazy { Rect() }

        var takeVideo = true

        init {
            setOnClickListener(object :OnClickListener{
                override fun onClick(v: View?) {
                    if(!recording && !recordFinish){
                        pressListener?.onPress()
                    }
                }
            })
        }

        var pressListener:PressListener? = null

        override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
            if(isCameraComponent){
                return false
            }
            return super.dispatchTouchEvent(ev)
        }

        override fun onDraw(canvas: Canvas?) {
            super.onDraw(canvas)
            canvas?.save()

            if (recording) {

                drawRect.set(outerWidth, outerWidth, buttonWidth - outerWidth, buttonHeight - outerWidth)
                canvas?.drawArc(drawRect, -90f, progress * 360f, false, outerCirclePaint)

                if (takeVideo) {
                    // Shows the remaining seconds: progress 0.8 with max 15000 gives 3.0. A result
                    // that formats as 0.0, as at progress 1, is shown as 0.1.
                    var text = String.format(Locale.US, "%.1f",(1 - progress) * max / 1000f)
                    if (text == "0.0") {
                        text = "0.1"
                    }
                    textPaint.getTextBounds(text, 0, text.length, textBounds)
                    // 文字在按钮内垂直居中的基线
                    val baseline = (buttonHeight - textPaint.fontMetricsInt.bottom + textPaint.fontMetricsInt.top) / 2f - textPaint.fontMetricsInt.top
                    canvas?.drawText(text, buttonWidth / 2f - textBounds.width() / 2, baseline, textPaint)
                }
            } else {
                canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, buttonWidth * 1.0f / 2f - outerWidth, outerCirclePaint)
                if (drawInner) {
                    canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, buttonWidth * 1.0f / 2f - radius, innerCirclePaint)
                }
            }
            canvas?.restore()
        }

        fun onPause() {
            // Acts only while recording. The arc is filled to progress 1 and, unless recordFinish
            // is set, the listener is told to cancel. recording itself is left unchanged.
            if (recording) {
                resetProgress()
                if(!recordFinish){
                    pressListener?.onPressCancel()
                }
            }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            buttonWidth = w.toFloat()
            buttonHeight = h.toFloat()
        }

        fun setTextColor(color:Int){
            textPaint.color = color
        }

        interface PressListener {

            fun onPress()

            fun onPressCancel()
        }
}
