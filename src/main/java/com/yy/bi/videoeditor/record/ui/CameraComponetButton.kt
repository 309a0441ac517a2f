/*
 * Draws the record button's animated variant, moving between idle and recording with a shared
 * factor that onDraw uses to scale the circles and fade the text. recordStart drives factor from 0
 * to 1 and recordFinish drives it from 1 back to 0. The base class calls recordStart whenever its
 * recording flag changes, and calls recordFinish when recordFinish is set to true. This class
 * listens to its own animators to keep isAnimation, which picks the transition drawing or the
 * resting drawing when idle.
 */
package com.yy.bi.videoeditor.record.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import com.dralavo.commonutil.util.DimensionUtil
import java.util.Locale

class CameraComponetButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : EffectRecordButton(context, attrs, defStyleAttr), Animator.AnimatorListener {
    private val grayPaint by lazy {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#ffF2F5F7")
        paint.strokeWidth = DimensionUtil.dp2px(4f).toFloat()
        paint.style = Paint.Style.STROKE
        paint
    }

    init {
        grayPaint
    }

    private val centerGrayPaint by lazy {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = 0x66000000
        paint.style = Paint.Style.FILL
        paint
    }

    init {
        centerGrayPaint
    }

    private var scaleAnimatior: ValueAnimator? = null
    /**
     * Value 0 leaves the solid inner circle full size. Value 1 shrinks it to nothing, or, with
     * drawInner false, grows the centerGrayPaint disc to full size.
     */
    private var factor = 0f
    private var isAnimation = false
    init {
        textPaint.textSize = DimensionUtil.dp2px(18f).toFloat()
        textPaint.typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Cancelling the old animator in recordStart or recordFinish lands here while the listener is
     * still attached. So factor snaps to 0 and isAnimation clears before the next animator starts.
     */
    override fun onAnimationCancel(animation: Animator?) {
        isAnimation = false
        factor = 0f
        invalidate()
    }
    override fun onAnimationRepeat(animation: Animator?) {

    }
    override fun onAnimationEnd(animation: Animator?) {
        isAnimation = false
    }
    override fun onAnimationStart(animation: Animator?) {
        isAnimation = true
    }

    override fun onDraw(canvas: Canvas?) {

        canvas?.save()

        // A full grayPaint ring lies under the progress arc. The arc starts at the top (-90
        // degrees) and sweeps progress * 360, so progress 0.25 gives 90 degrees.
        if (recording) {
            textPaint.alpha = 255
            drawRect.set(outerWidth, outerWidth, buttonWidth - outerWidth, buttonHeight - outerWidth)
            canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, buttonWidth * 1.0f / 2f - outerWidth, grayPaint)
            canvas?.drawArc(drawRect, -90f, progress * 360f, false, outerCirclePaint)
            if (drawInner) {
                // The inner radius shrinks linearly from buttonWidth / 2 - radius down to 0. The
                // elapsed time replaces the circle only when factor is exactly 1, which is the
                // last value of the 0-to-1 animator.
                if(factor != 1f) {
                    canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, (buttonWidth * 1.0f / 2f - radius) * (1f - factor), innerCirclePaint)
                }else{
                    if(takeVideo) {
                        textPaint.color = Color.BLACK
                        val text = String.format(Locale.US,"%.1f",progress * max / 1000f)
                        textPaint.getTextBounds(text, 0, text.length, textBounds)
                        // For a centered baseline, take buttonHeight 200, top -50 and bottom 10:
                        // (200 - 10 - 50) / 2 + 50 = 120, so the glyphs span 70 to 130 around the
                        // middle at 100.
                        val baseline = (buttonHeight - textPaint.fontMetricsInt.bottom + textPaint.fontMetricsInt.top) / 2f - textPaint.fontMetricsInt.top
                        canvas?.drawText(text, buttonWidth / 2f - textBounds.width() / 2,baseline, textPaint)
                    }
                }
            } else {
                canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, (buttonWidth * 1.0f / 2f - radius) * (factor), centerGrayPaint)

                textPaint.color = Color.WHITE
                if(takeVideo) {
                    val text = String.format(Locale.US, "%.1f", progress * max / 1000f)
                    textPaint.getTextBounds(text, 0, text.length, textBounds)
                    val baseline = (buttonHeight - textPaint.fontMetricsInt.bottom + textPaint.fontMetricsInt.top) / 2f - textPaint.fontMetricsInt.top
                    canvas?.drawText(text, buttonWidth / 2f - textBounds.width() / 2, baseline, textPaint)
                }
            }

        } else {
            canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, buttonWidth * 1.0f / 2f - outerWidth, outerCirclePaint)
            if (isAnimation) {
                if (drawInner) {
                    if(factor != 1f) {
                        canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, (buttonWidth * 1.0f / 2f - radius) * (1f - factor), innerCirclePaint)
                    }
                } else {
                    canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, (buttonWidth * 1.0f / 2f - radius) * (factor), centerGrayPaint)
                }

                if (takeVideo) {
                    // Text opacity follows factor, so 0.5 gives alpha 127. The full max / 1000 is
                    // shown and fades out as recordFinish runs factor from 1 to 0.
                    textPaint.alpha = (255f * factor).toInt()
                    val text = String.format(Locale.US, "%.1f", max / 1000f)
                    textPaint.getTextBounds(text, 0, text.length, textBounds)
                    val baseline = (buttonHeight - textPaint.fontMetricsInt.bottom + textPaint.fontMetricsInt.top) / 2f - textPaint.fontMetricsInt.top
                    canvas?.drawText(text, buttonWidth / 2f - textBounds.width() / 2, baseline, textPaint)
                }

            } else if (drawInner) {
                canvas?.drawCircle(buttonWidth * 1f / 2f, buttonHeight / 2f, buttonWidth * 1.0f / 2f - radius, innerCirclePaint)
            }
        }
        canvas?.restore()
    }

    override fun recordStart() {
        // Cancel runs before the listeners are removed, so onAnimationCancel still resets the
        // state of the animator being replaced.
        scaleAnimatior?.cancel()
        scaleAnimatior?.removeAllUpdateListeners()
        scaleAnimatior?.removeAllListeners()

        // This is a 200 ms linear ramp. Each frame stores the animated value in factor and
        // redraws.
        scaleAnimatior = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            repeatCount = 0
            interpolator = LinearInterpolator()

            addUpdateListener {
                factor = it?.animatedValue as Float
                this@CameraComponetButton.invalidate()
            }

            addListener(this@CameraComponetButton)
            start()
        }
    }

    override fun recordFinish() {

        scaleAnimatior?.cancel()
        scaleAnimatior?.removeAllUpdateListeners()
        scaleAnimatior?.removeAllListeners()

        scaleAnimatior = ValueAnimator.ofFloat(1f, 0f).apply {
            repeatCount = 0
            interpolator = LinearInterpolator()

            addUpdateListener {
                factor = it?.animatedValue as Float
                this@CameraComponetButton.invalidate()
            }

            addListener(this@CameraComponetButton)

            // With drawInner, the inner circle regrows in 100 ms. Otherwise isAnimation and factor
            // 1 are set before start, so the first idle frame after the cancel above is not drawn
            // at factor 0.
            if (drawInner) {
                duration = 100
            } else {
                duration = 265
                isAnimation = true
                factor = 1f
            }

            start()
        }
    }
}
