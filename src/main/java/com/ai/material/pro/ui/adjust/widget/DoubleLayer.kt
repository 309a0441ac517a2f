/*
 * Implements a rectangular layer with an outer frame (centre x/y, scale, rotation) and an inner
 * point (innerX/innerY, innerScale, innerRotation), both edited by touch. canHandleTouchEvent
 * un-rotates the touch point and claims it if it hits the frame, an op button or the edge band. On
 * ACTION_DOWN, onTouchEvent snapshots the state into the old* fields and stores a mode code in
 * touchOpBtn; ACTION_MOVE applies deltas relative to that snapshot, and pointer down/up take a new
 * snapshot. After each event the listener is told the layer changed, and onDraw draws only the op
 * buttons, rotated with the frame.
 */
package com.ai.material.pro.ui.adjust.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import kotlin.math.abs
import com.dralavo.log.Logger

/**
 *  能够旋转的图层
 */
open class DoubleLayer(context: Context) : OpBtnLayer(context) {

    /** Inner 在所在View 中的中心点x 坐标 **/
    var innerX = 0f

    var innerY = 0f

    /** 对应所在View 的中心点坐标 */
     override var x = 0f

     override var y = 0f

    /**
     * 图层放大缩小倍数
     */
    var scale = 1.0f

    /**
     * 图层Inner中心点的旋转角  按照Matrix内进行旋转
     */
    var innerRotation = 0f

    /**
     * 图层Inner的缩放比例
     */
    var innerScale = 1.0f


    /**
     * 图层旋转角度，以中心点为坐标
     */
    var rotation = 0f

    /**
     * 真实宽高 缩放 rotation 未变化的
     */
    override var realWidth = 0f

    override var realHeight = 0f

    override var isSelected: Boolean = false
        set(value) {
            // Selecting the layer re-arms op-button hits, which canHandleTouchEvent disables after
            // a rejected touch.
            if (value) canClickOpBtn = true
            field = value
        }

    /**
     *  外层是否可以移动
     */
    var isOuterMovable = true

    /** 记录触摸起点 */
    private var startX = 0f
    private var startY = 0f

    /** touch点与中心点的距离 */
    private var startDistance = 0f

    /** 旋转时上一次的触摸点 */
    private var tmpRotationX = 0f
    private var tmpRotationY = 0f
    /**
     * Holds the save count from onDraw so restoreToCount undoes exactly the rotation applied
     * there.
     */
    private var tmpSaveCount = 0
    /** 当前触摸的操作*/
    private var touchOpBtn = 0
    /** 是否可以点击做对应动作 */
    private var canClickOpBtn = false

    /** 点击后的初始值 */
    private var oldX = 0f
    private var oldY = 0f
    /**
     * These old* values are the snapshot each ACTION_MOVE offsets from, so movement is absolute
     * from the gesture start rather than accumulated per event.
     */
    private var oldScale = 0f
    private var oldInnerX = 0f
    private var oldInnerY = 0f
    private var oldInnerRotation = 0f
    private var oldInnerScale = 0f

    /** 本次操作，点与点之间的夹角 */
    private var tmpK1 = 0f
    private var tmpK2 = 0f

    /**
     * 相对位置
     */
    private var relativeX = 0f
    /**
     * Fractions of the frame rect where the inner point sits; mode 16 uses them to keep the inner
     * point at the same place inside the rect while the rect is rescaled.
     */
    private var relativeY = 0f

    /**
     * Reused across events instead of allocated per touch; getRect returns layerRect itself, so
     * callers that modify the result must copy it first.
     */
    private val layerRect = RectF()
    private val reverseMatrix = Matrix()
    private val innerMatrix = Matrix()

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                oldX = x
                oldY = y
                oldScale = scale
                oldInnerX = innerX
                oldInnerY = innerY
                oldInnerRotation = innerRotation
                oldInnerScale = innerScale
                startX = event.x
                startY = event.y
                tmpRotationX = startX
                tmpRotationY = startY
                /** 更新相对位置 */
                val tmpRect = getRect()
                // Example: rect left 100, width 200, innerX 150 gives relativeX 0.25; a degenerate
                // rect falls back to the centre fraction 0.5 to avoid dividing by zero.
                if (abs(tmpRect.width()) > 1e-5f) {
                    relativeX = (innerX - tmpRect.left) / tmpRect.width()
                } else {
                    relativeX = 0.5f
                    Logger.d("DoubleLayer", "calc relativeX, but tmpRect.width() = 0")
                }
                if (abs(tmpRect.height()) > 1e-5f) {
                    relativeY = (innerY - tmpRect.top) / tmpRect.height()
                } else {
                    relativeY = 0.5f
                    Logger.d("DoubleLayer", "calc relativeY, but tmpRect.height() = 0")
                }
                // Denominator for the mode-16 scale ratio, measured from the frame centre (x, y)
                // to the touch.
                startDistance = MotionUtils.calcDistance(x, y, event.x, event.y)
                // When canClickOpBtn is false (the last touch was rejected and the layer was not
                // reselected), this press cannot hit a button and falls through to the edge test
                // or inner mode 0.
                touchOpBtn = if (canClickOpBtn) getTouchOpBtnWidthRotation(event.x, event.y) else 0
                if (touchOpBtn == 0 && isOuterMovable && isTouchEdge(event.x, event.y, true)) {
                    /** 在边上 */
                    touchOpBtn = 8   // 移动图层
                }
                canClickOpBtn = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                /** 如果多于两指按住，不做任何操作 */
                if (event.pointerCount == 2) {   // 双指按住
                    // In mode 16 the reference distance stays centre-to-touch; otherwise the event
                    // overload of calcDistance supplies the pinch reference for the inner scale in
                    // mode 0.
                    startDistance = if (touchOpBtn == 16) MotionUtils.calcDistance(x, y, event.x, event.y) else MotionUtils.calcDistance(event)     // 进行缩放
                    oldScale = scale
                    oldInnerScale = innerScale
                    oldX = x
                    oldY = y
                    oldInnerX = innerX
                    oldInnerY = innerY
                    /** 取前两只手指，计算中点 */
                    startX = if (touchOpBtn == 8) event.x else (event.getX(0) + event.getX(1)) / 2
                    startY = if (touchOpBtn == 8) event.y else (event.getY(0) + event.getY(1)) / 2
                    tmpK1 = MotionUtils.calcK(event)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                /** 计算最后没有按下的手指，然后选择 */
                if (event.pointerCount <= 2) {
                    // With exactly two pointers, idx picks the finger that stays down: if pointer
                    // 1 lifts, use 0; otherwise use 1. Re-anchoring on it stops the layer from
                    // jumping to the remaining finger.
                    val idx = if (event.actionIndex == 1) 0 else 1
                    oldX = x
                    oldY = y
                    oldScale = scale
                    oldInnerX = innerX
                    oldInnerY = innerY
                    oldInnerScale = innerScale
                    startX = event.getX(idx)
                    startY = event.getY(idx)
                    tmpRotationX = startX
                    tmpRotationY = startY
                    startDistance = MotionUtils.calcDistance(x, y, event.getX(idx), event.getY(idx))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (touchOpBtn) {
                    0 -> {  // 移动内层
                        if (event.pointerCount <= 1) {
                            innerX = oldInnerX + (event.x - startX)
                            innerY = oldInnerY + (event.y - startY)
                        } else {  // 多手指按下
                            /** 如果是多指移动，则根据第一，第二根手指的移动改变innerX, innerY */
                            innerX = oldInnerX + (event.getX(0) / 2 + event.getX(1) / 2 - startX)
                            innerY = oldInnerY + (event.getY(0) / 2 + event.getY(1) / 2 - startY)
                            /** 进行缩放 scale */
                            if (startDistance != 0f) {
                                // Example: a pinch from 100 to 150 px with oldInnerScale 1 gives
                                // innerScale 1.5.
                                innerScale = MotionUtils.calcDistance(event) / startDistance * oldInnerScale
                            } else {
                                Logger.d("DoubleLayer", "calc innerScale, but startDistance = 0")
                            }
                            /** 如果是多指移动变化，则根据第一，第二根手指的移动改变inner Rotation */
                            tmpK2 = MotionUtils.calcK(event)
                            // Rotation accumulates per event from the previous tmpK1, so tmpK1
                            // must advance to tmpK2 each time.
                            innerRotation += MotionUtils.calcAngle(tmpK1, tmpK2)
                            // Kotlin % keeps the sign, so the angle stays within (-360, 360)
                            // rather than [0, 360).
                            innerRotation %= 360
                            tmpK1 = tmpK2
                        }
                    }
                    16 -> {   // 缩放整个图层， 缩放和旋转整个图层
                        if (isOuterMovable) {
                            /** 进行缩放 scale */
                            if (abs(startDistance) > 1e-5f) {
                                val scaleFactor = MotionUtils.calcDistance(x, y, event.x, event.y) / startDistance
                                val newScale = oldScale * scaleFactor
                                // If canScale rejects a shrink, scale and innerScale stay
                                // unchanged, but the inner point is still placed from the relative
                                // fractions below.
                                if (canScale(oldScale, newScale)) {
                                    scale = newScale
                                    innerScale = scaleFactor * oldInnerScale
                                }
                                val tmpRect = getRect()
                                // Puts the inner point back at the same fraction of the unrotated
                                // rect, which may now have a new size.
                                innerX = tmpRect.left + relativeX * tmpRect.width()
                                innerY = tmpRect.top + relativeY * tmpRect.height()
                            } else {
                                Logger.d("DoubleLayer", "calc newScale, but startDistance = 0")
                            }

                            /** 改变中点旋转角度，进行旋转 */
                            val deltaRotation = MotionUtils.calcAngle(x, y, tmpRotationX, tmpRotationY, event.x, event.y)
                            // deltaRotation comes from the previous touch point to the current one
                            // around the centre, and tmpRotation* is then advanced so the next
                            // event measures only its own step.
                            rotation += deltaRotation
                            innerRotation += deltaRotation
                            tmpRotationX = event.x
                            tmpRotationY = event.y
                            Log.i("Rotate", "deltaRotation = $deltaRotation, innerRotation=${innerRotation}")
                            innerMatrix.reset()
                            // Rotates the repositioned inner point around the frame centre by the
                            // total inner rotation since ACTION_DOWN.
                            innerMatrix.setRotate(innerRotation - oldInnerRotation, x, y)
                            val tmpInnerArray = floatArrayOf(innerX, innerY)
                            innerMatrix.mapPoints(tmpInnerArray)
                            innerX = tmpInnerArray[0]
                            innerY = tmpInnerArray[1]
                        }
                    }
                    8 -> {   // 图层的移动
                        if (isOuterMovable) {
                            x = oldX + (event.x - startX)
                            y = oldY + (event.y - startY)
                            // Frame and inner point shift by the same delta, so their relative
                            // position is kept while dragging the edge.
                            innerX = oldInnerX + (event.x - startX)
                            innerY = oldInnerY + (event.y - startY)
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // A button click fires only when the release point maps to the same code that was
                // pressed.
                if (touchOpBtn != 0 && touchOpBtn == getTouchOpBtnWidthRotation(event.x, event.y)) {
                    dispatchOpBtnClickEvent(touchOpBtn)
                }
            }
        }
        // Skipped while touchOpBtn is 1, the code onOpBtnClick reports as a deletion.
        if (touchOpBtn != 1) onLayerChangedListener?.onLayerChanged(this@DoubleLayer)
    }

    /**
     * 判断是否可以进行缩放
     * @param oldScale
     * @param newScale
     * @return Boolean
     */
    internal fun canScale(oldScale: Float, newScale: Float): Boolean {
        /** 缩小时，宽或高不大于三个操作按钮的大小则不再缩小 */
        val mQuadrantDistance = (opBtnSize * 3)
        // Enlarging is always allowed. Example: opBtnSize 20 gives a limit of 60, so realWidth 100
        // shrinking to scale 0.5 (width 50) is refused.
        if (newScale < oldScale && (realWidth * newScale <= mQuadrantDistance || realHeight * newScale <= mQuadrantDistance)) return false
        return true
    }

    /** canHandlerTouchEvent 表示只有触摸点符合条件 */
    override fun canHandleTouchEvent(event: MotionEvent): Boolean {
        reverseMatrix.reset()
        // Rotates the touch by -rotation around the centre so it can be tested against the
        // axis-aligned getRect. The checks run in order: body, button, then edge band, which
        // counts only when the outer frame is movable.
        reverseMatrix.setRotate(-rotation, x, y)
        val tmpPoint = floatArrayOf(event.x, event.y)
        reverseMatrix.mapPoints(tmpPoint, floatArrayOf(event.x, event.y))
        if (getRect().contains(tmpPoint[0], tmpPoint[1])) return true

        return if (getTouchOpBtn(tmpPoint[0], tmpPoint[1]) != 0) {  // 触摸到操作按钮
            true
        } else {
            if (isOuterMovable && isTouchEdge(tmpPoint[0], tmpPoint[1], false)) return true
            // Disarms button hits for the next press that is accepted (see ACTION_DOWN).
            canClickOpBtn = false
            false
        }
    }

    /**
     * 触摸点是否在矩形的边上（边框内外各半个操作按钮大小的范围）
     * @param x Float
     * @param y Float
     * @return Boolean
     */
    fun isTouchEdge(x: Float, y: Float, changeXY2Rotation: Boolean): Boolean {
        var tmpX = x
        var tmpY = y
        // onTouchEvent passes raw coordinates with true; canHandleTouchEvent has already
        // un-rotated them and passes false.
        if (changeXY2Rotation) {
            reverseMatrix.reset()
            reverseMatrix.setRotate(-rotation, this.x, this.y)
            val tmpArray = floatArrayOf(tmpX, tmpY)
            reverseMatrix.mapPoints(tmpArray)
            tmpX = tmpArray[0]
            tmpY = tmpArray[1]
        }
        val tmpRect = RectF(getRect())
        val minus = -opBtnSize / 2
        // Insetting by -half then by +opBtnSize yields rects half a button outside and inside the
        // border. Example: 100-wide rect, opBtnSize 20: outer 120, inner 80, so the band is 10 px
        // on each side.
        tmpRect.inset(minus, minus)
        val outer = tmpRect.contains(tmpX, tmpY)
        tmpRect.inset(opBtnSize, opBtnSize)
        val inner = tmpRect.contains(tmpX, tmpY)
        return outer && !inner
    }


    override fun getRect(): RectF {
        // Example: realWidth 200, scale 1.5, x 400 gives width 300 and left 250; rotation is not
        // applied here.
        layerRect.set(0f, 0f, realWidth * scale, realHeight * scale)
        layerRect.offsetTo(x - realWidth / 2 * scale, y - realHeight / 2 * scale)
        return layerRect
    }

    /**
     * 获取旋转后触摸到的操作按钮
     * @param x Float
     * @param y Float
     * @return Int
     */
    internal fun getTouchOpBtnWidthRotation(x: Float, y: Float): Int {
        reverseMatrix.reset()
        reverseMatrix.setRotate(-rotation, this.x, this.y)
        val tmpPoint = floatArrayOf(x, y)
        reverseMatrix.mapPoints(tmpPoint, floatArrayOf(x, y))
        return getTouchOpBtn(tmpPoint[0], tmpPoint[1])
    }


    override fun supportOp(): Int {
        // 57 equals 33 plus 16 and 8, the two codes whose ACTION_MOVE branches also require
        // isOuterMovable.
        return if (isOuterMovable) 57
        else 33
    }

    override fun onDraw(canvas: Canvas) {
        // Buttons are drawn in the rotated frame; restoring to the saved count keeps that rotation
        // from affecting later drawing on the same canvas.
        tmpSaveCount = canvas.save()
        canvas.rotate(rotation, x, y)
        if (isSelected) super.drawOpBtn(canvas, getRect())
        canvas.restoreToCount(tmpSaveCount)
    }

    override fun onOpBtnClick(bitOperator: Int) {
        // Only codes 32, 4 and 1 reach the listener; any other code is ignored here.
        when (bitOperator) {
            32 -> onLayerChangedListener?.onLayerReplaced(this@DoubleLayer)
            4 -> {
                onLayerChangedListener?.onLayerClone(this@DoubleLayer)
            }
            1 -> onLayerChangedListener?.onLayerDeleted(this@DoubleLayer)
        }
    }
}
