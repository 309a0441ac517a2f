package com.ai.material.pro.ui.adjust.widget

import android.content.Context
import android.graphics.Rect
import com.ai.material.pro.bean.EffectWrapper

/**
 * Builds the adjust view's layers from effects and writes layers back to them. An effect is placed
 * in video pixels; the edit rect is where the video shows in the view.
 */
object Layers {
    fun createDoubleLayer(context: Context, effect: EffectWrapper, editRect: Rect, bgW: Int, bgH: Int): BaseLayer =
        place(DoubleLayer(context), effect, editRect, bgW, bgH)

    fun createStickerLayer(context: Context, effect: EffectWrapper, editRect: Rect, bgW: Int, bgH: Int): BaseLayer =
        place(StickerLayer(context), effect, editRect, bgW, bgH)

    fun createTextLayer(context: Context, effect: EffectWrapper, editRect: Rect, bgW: Int, bgH: Int): BaseLayer =
        place(StickerLayer(context), effect, editRect, bgW, bgH)

    private fun place(layer: DoubleLayer, effect: EffectWrapper, editRect: Rect, bgW: Int, bgH: Int): DoubleLayer {
        val sx = editRect.width().toFloat() / bgW
        val sy = editRect.height().toFloat() / bgH
        val outer = effect.outerTransformInfo
        val inner = effect.innerTransformInfo
        layer.x = editRect.left + (outer?.x ?: effect.effectCenterX * bgW) * sx
        layer.y = editRect.top + (outer?.y ?: effect.effectCenterY * bgH) * sy
        layer.scale = outer?.scale ?: 1f
        layer.rotation = outer?.rotate ?: 0f
        layer.realWidth = effect.effectWidth * editRect.width()
        layer.realHeight = if (effect.effectAspect > 0f) layer.realWidth / effect.effectAspect else layer.realWidth
        layer.innerX = if (inner != null) editRect.left + inner.x * sx else layer.x
        layer.innerY = if (inner != null) editRect.top + inner.y * sy else layer.y
        layer.innerScale = inner?.scale ?: 1f
        layer.innerRotation = inner?.rotate ?: 0f
        layer.isOuterMovable = !effect.isPositionFixed
        return layer
    }

    /** Writes the layer's place back into the effect's transforms (video pixels). */
    fun covertTransform(
        outer: EffectWrapper.TransformInfo,
        inner: EffectWrapper.TransformInfo,
        layer: BaseLayer,
        editRect: Rect,
        bgW: Int,
        bgH: Int
    ) {
        val l = layer as? DoubleLayer ?: return
        val sx = editRect.width().toFloat() / bgW
        val sy = editRect.height().toFloat() / bgH
        outer.x = (l.x - editRect.left) / sx
        outer.y = (l.y - editRect.top) / sy
        outer.scale = l.scale
        outer.rotate = l.rotation
        inner.x = (l.innerX - editRect.left) / sx
        inner.y = (l.innerY - editRect.top) / sy
        inner.scale = l.innerScale
        inner.rotate = l.innerRotation
    }
}
