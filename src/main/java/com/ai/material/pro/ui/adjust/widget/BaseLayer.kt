package com.ai.material.pro.ui.adjust.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent

/**
 * Layer 显示的图层
 */
abstract class BaseLayer(val context: Context) {

    /**
     * 图层是否可见 初始可见的
     */
    open var isVisible = true

    /**
     * 图层是否被选中  初始没有被选中
     */
    open var isSelected = false

    /**
     * 对应所在View 的中心点x 坐标
     */
    open var x = 0f

    /**
     * 对应所在View 的中心点y 坐标
     */
    open var y = 0f

    /**
     * 真实宽高 包含内部元素的
     */
    open var realWidth = 0f

    /**
     * 真实宽高 包含内部元素的
     */
    open var realHeight = 0f

    /**
     * 图层的Matrix 包含 旋转，缩放 等
     */
    open var matrix = Matrix()

    /**
     * Events go nowhere while this is null, because calls use ?.
     */
    internal var onLayerChangedListener: OnLayerChangedListener? = null

    /**
     * 单位像素大小
     */
    val dp: Float = context.resources.displayMetrics.density * 1

    /**
     * The default always throws, so layers that can be copied must override this.
     */
    open fun clone(): BaseLayer {
        throw Exception("This Layer is not support clone yet.")
    }

    /**
     * 绘制画布
     * @param canvas Canvas
     */
    internal fun draw(canvas: Canvas) {
        // Only forwards to onDraw; subclasses draw there.
        onDraw(canvas)
    }

    /**
     * 通知当前选中图层 （有多个图层的情况，则要通知每个子图层） （多个图层切换的时候）
     * @param layer BaseLayer?
     */
    open fun notifyCurrSelectLayer(layer: BaseLayer?) {

    }

    abstract fun onDraw(canvas: Canvas)


    /**
     * 处理触摸事件 外部调用  一旦判为true,则不容许其它“图层”处理touch事件
     * @param event MotionEvent
     * @return Boolean 如果返回false, touch事件就丢给下一层由下一层的layer进行处理
     */
    abstract fun canHandleTouchEvent(event: MotionEvent): Boolean

    /**
     * canHandlerTouchEvent 在返回true的情况下处理操作
     * @param event MotionEvent
     */
    abstract fun onTouchEvent(event: MotionEvent)

    /**
     * No-op hook for view move events; override when needed.
     */
    open fun handleViewTouchMoveEvent(event: MotionEvent) {

    }

    open fun handleViewTouchUpEvent(event: MotionEvent) {

    }


    /**
     * Saves nothing by default; layers with state add their own keys.
     */
    open fun onSaveInstanceState(outState: Bundle) {}

    open fun onRestoreInstanceState(savedInstanceState: Bundle) {}
}
