/*
 * Feeds every touch to a pinch detector and, while no pinch is in progress, to a tap detector,
 * then forwards the results to a single listener. The zoom value adds up across separate pinches
 * until resetZoom() sets it back to 0.
 */
package com.yy.bi.videoeditor.record.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceView

/**
 * The camera preview surface: pinch reports a zoom from 0 (none) to 1 (the camera's maximum),
 * and single and double taps are passed on.
 */
class ScaleVideoSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {

    interface VideoViewListener {
        fun onScale(scale: Float)
        fun onDoubleTap(event: MotionEvent?)
        fun onSingleTapConfirmed(event: MotionEvent?)
    }

    private var listener: VideoViewListener? = null
    /**
     * Kept only in this view; it stays in step with any other zoom only if resetZoom() is called
     * when that zoom is reset.
     */
    private var zoom = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Adds each step's change instead of multiplying: from 0.2, a step with scaleFactor
            // 1.1 gives 0.3. The sum is then clamped to 0..1.
            zoom = (zoom + (detector.scaleFactor - 1f)).coerceIn(0f, 1f)
            listener?.onScale(zoom)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event is what lets the detector follow the rest of the gesture and
        // report taps.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener?.onDoubleTap(e)
            return true
        }

        // Fires only once the double-tap timeout passes with no second tap, so a double tap is not
        // also reported as a single tap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener?.onSingleTapConfirmed(e)
            return true
        }
    })

    fun setVideoViewListener(listener: VideoViewListener?) {
        this.listener = listener
    }

    fun resetZoom() {
        zoom = 0f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // Taps are not fed while a pinch runs, so fingers lifting at the end of a pinch are not
        // taken as a tap.
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        // Consuming every event keeps the following moves and ups coming to this view.
        return true
    }
}
