package com.ai.material.pro.ui.adjust.widget

import android.view.MotionEvent
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.hypot

/** Geometry of touches: distances, slopes and angles (degrees). */
object MotionUtils {
    fun calcDistance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)

    /** Between the first two pointers. */
    fun calcDistance(event: MotionEvent): Float = calcDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))

    /** Slope of the line through the first two pointers. */
    fun calcK(event: MotionEvent): Float {
        val dx = event.getX(1) - event.getX(0)
        val dy = event.getY(1) - event.getY(0)
        return if (dx == 0f) Float.MAX_VALUE else dy / dx
    }

    /** Turn from a line of slope [k1] to one of slope [k2]. */
    fun calcAngle(k1: Float, k2: Float): Float {
        if (k1 * k2 == -1f) return 90f
        return Math.toDegrees(atan(((k2 - k1) / (1 + k1 * k2)).toDouble())).toFloat()
    }

    /** Turn about (cx, cy) from (x1, y1) to (x2, y2), in (-180, 180]. */
    fun calcAngle(cx: Float, cy: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float {
        var angle = Math.toDegrees(
            (atan2((y2 - cy).toDouble(), (x2 - cx).toDouble()) - atan2((y1 - cy).toDouble(), (x1 - cx).toDouble()))
        ).toFloat()
        if (angle > 180f) angle -= 360f
        if (angle <= -180f) angle += 360f
        return angle
    }
}
