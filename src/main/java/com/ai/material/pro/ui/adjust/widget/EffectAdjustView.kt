package com.ai.material.pro.ui.adjust.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows the effects' layers over the video and lets the user move, scale and turn them: a touch
 * goes to the top-most layer that takes it, which becomes the selected one.
 */
class EffectAdjustView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val layers = ArrayList<BaseLayer>()
    private val editRect = Rect()
    private var listener: OnLayerChangedListener? = null
    private var moveSelectedToTop = false
    private var touchLayer: BaseLayer? = null

    var selectedLayer: BaseLayer? = null
        private set

    fun setOnLayerChangedListener(listener: OnLayerChangedListener) {
        this.listener = listener
        layers.forEach { it.onLayerChangedListener = listener }
    }

    fun setIsMoveSelectedLayerToTop(moveToTop: Boolean) {
        moveSelectedToTop = moveToTop
    }

    fun setEditRect(rect: Rect) {
        editRect.set(rect)
        invalidate()
    }

    fun addLayer(layer: BaseLayer) {
        layer.onLayerChangedListener = listener
        layers.add(layer)
        invalidate()
    }

    fun removeLayer(layer: BaseLayer) {
        layers.remove(layer)
        if (selectedLayer == layer) selectedLayer = null
        invalidate()
    }

    fun setSelectedLayer(layer: BaseLayer?) {
        selectedLayer?.isSelected = false
        selectedLayer = layer
        layers.forEach { it.notifyCurrSelectLayer(layer) }
        if (layer != null) {
            layer.isSelected = true
            if (moveSelectedToTop && layers.remove(layer)) layers.add(layer)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val save = canvas.save()
        if (!editRect.isEmpty) canvas.clipRect(editRect)
        layers.filter { it.isVisible }.forEach { it.draw(canvas) }
        canvas.restoreToCount(save)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchLayer = layers.lastOrNull { it.isVisible && it.canHandleTouchEvent(event) }
            if (touchLayer != selectedLayer) {
                setSelectedLayer(touchLayer)
                listener?.onLayerSelected(touchLayer)
            }
        }
        val layer = touchLayer ?: return true
        layer.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> layer.handleViewTouchMoveEvent(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                layer.handleViewTouchUpEvent(event)
                // A layer deleted by its button is gone by now.
                if (layers.contains(layer)) listener?.onLayerChanged(layer)
                touchLayer = null
            }
        }
        invalidate()
        return true
    }
}
