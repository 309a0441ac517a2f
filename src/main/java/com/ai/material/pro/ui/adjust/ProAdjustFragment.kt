/*
 * Shows one adjustable layer per effect over a background video, fitting that video into the view
 * as a centered edit rectangle. Effects added before the rectangle exists are queued and replayed
 * once calcEditRect succeeds. After that, addEffect builds a layer of the requested type, records
 * it in effectMap and selects it. Events from the view come back through OnLayerChangedListener,
 * are mapped back to their EffectWrapper and forwarded to the parent fragment's Callback; changes
 * on sticker and double layers first go through Layers.covertTransform.
 */
package com.ai.material.pro.ui.adjust

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.ui.ProBaseFragment
import com.ai.material.pro.ui.adjust.widget.BaseLayer
import com.ai.material.pro.ui.adjust.widget.DoubleLayer
import com.ai.material.pro.ui.adjust.widget.EffectAdjustView
import com.ai.material.pro.ui.adjust.widget.Layers
import com.ai.material.pro.ui.adjust.widget.OnLayerChangedListener
import com.ai.material.pro.ui.adjust.widget.StickerLayer
import com.ai.material.proeditor.R
import com.yy.bi.videoeditor.interfaces.VeServices

import java.util.LinkedList

import kotlin.math.min

import com.dralavo.log.Logger

class ProAdjustFragment : ProBaseFragment(), OnLayerChangedListener {
    companion object {
        private const val TAG: String = "ProAdjustFragment"
        const val TYPE_DOUBLE: Int = 0
        const val TYPE_STICKER: Int = 1
        const val TYPE_TEXT: Int = 2

        @JvmStatic
        fun newInstance(): ProAdjustFragment {
            return ProAdjustFragment()
        }
    }

    /**
     * Implemented by the parent fragment; onEffectSelected receives null when the view reports no
     * selected layer.
     */
    interface Callback {
        fun onEffectSelected(effectWrapper: EffectWrapper?)
        fun onEffectChanged(effectWrapper: EffectWrapper)
        fun onEffectDeleted(effectWrapper: EffectWrapper)
        fun onEffectEdit(effectWrapper: EffectWrapper)
        fun onEffectReplaced(effectWrapper: EffectWrapper)
        fun onEffectClone(effectWrapper: EffectWrapper)
    }

    private var callback: Callback? = null

    /**
     * Looked up on every access through requireView, so it throws if used while the fragment has
     * no view.
     */
    private val adjustView: EffectAdjustView get() = requireView().findViewById(R.id.adjustView)

    private var bgVideoWidth = 0
    private var bgVideoHeight = 0
    /**
     * Mutated in place rather than replaced, and the same instance is passed to every layer, to
     * the view and to covertTransform.
     */
    private val editRect = Rect(0, 0, 0, 0)
    private val effectList = ArrayList<EffectWrapper>()
    /**
     * Maps each shown effect to its layer; getEffectWrapper does the reverse lookup by scanning
     * the entries.
     */
    private val effectMap = HashMap<EffectWrapper, BaseLayer>()

    /**
     * A deferred addEffect call, kept with its layer type until the edit rect is ready.
     */
    class WaitingInfo(val effectWrapper: EffectWrapper, val type: Int)

    private val waitingList = LinkedList<WaitingInfo>()
    /**
     * Set only on the path through calcEditRect and never cleared, so once the rect exists later
     * effects are never queued again.
     */
    private var readyToAddEffect = false

    fun addEffect(effectWrapper: EffectWrapper, type: Int) {
        // Until the edit rect is known, effects are queued and added once layout is done
        if (!readyToAddEffect) {
            synchronized(waitingList) {
                waitingList.offer(WaitingInfo(effectWrapper, type))
            }
            return
        }

        effectList.add(effectWrapper)

        // Any type other than the three constants falls back to a sticker layer.
        val layer = when (type) {
            TYPE_DOUBLE -> {
                Layers.createDoubleLayer(appContext, effectWrapper, editRect, bgVideoWidth, bgVideoHeight)
            }

            TYPE_STICKER -> {
                Layers.createStickerLayer(appContext, effectWrapper, editRect, bgVideoWidth, bgVideoHeight)
            }

            TYPE_TEXT -> {
                Layers.createTextLayer(appContext, effectWrapper, editRect, bgVideoWidth, bgVideoHeight)
            }

            else -> Layers.createStickerLayer(appContext, effectWrapper, editRect, bgVideoWidth, bgVideoHeight)
        }
        effectMap[effectWrapper] = layer

        adjustView.addLayer(layer)
        // The newly added layer always becomes the selected one.
        adjustView.setSelectedLayer(layer)
    }

    /**
     * Needs a positive video size, an existing view and a laid-out adjustView. Both setVideoSize
     * and the first layout change call it, so whichever of the two happens last is the call that
     * succeeds.
     */
    private fun calcEditRect() {
        if (bgVideoWidth <= 0 || bgVideoHeight <= 0) {
            Logger.i(TAG, "calcEditRect bgVideoWidth=$bgVideoWidth, bgVideoHeight=$bgVideoHeight")
            return
        }
        if (view == null) {
            Logger.i(TAG, "calcEditRect bgVideoWidth=$bgVideoWidth, bgVideoHeight=$bgVideoHeight")
            return
        }
        if (adjustView.width <= 0 || adjustView.height <= 0) {
            Logger.i(TAG, "calcEditRect bgVideoWidth=$bgVideoWidth, bgVideoHeight=$bgVideoHeight")
            return
        }

        // The smaller ratio makes the video fit inside the view. For example, a 1080x1600 view and
        // a 720x1280 video give min(1.5, 1.25) = 1.25, so the rect is 900x1600, offset to (90, 0).
        val scale = min(
            adjustView.width * 1.0f / bgVideoWidth, adjustView.height * 1.0f / bgVideoHeight
        )
        editRect.set(0, 0, (bgVideoWidth * scale).toInt(), (bgVideoHeight * scale).toInt())
        editRect.offsetTo(
            adjustView.width / 2 - editRect.width() / 2,
            adjustView.height / 2 - editRect.height() / 2
        )
        adjustView.setEditRect(editRect)
        // Set before draining the queue so the replayed addEffect calls add layers instead of
        // queueing themselves again.
        readyToAddEffect = true

        handleWaitingList()
    }

    private fun getEffectWrapper(layer: BaseLayer?): EffectWrapper? {
        // Null or unmatched layers yield null, so listener events for layers the fragment did not
        // add are dropped.
        return effectMap.entries.firstOrNull { it.value == layer }?.key
    }

    private fun handleWaitingList() {
        readyToAddEffect = true
        synchronized(waitingList) {
            // The lock is reentrant, so addEffect may take it again here; items are replayed in
            // the order they were queued.
            while (waitingList.isNotEmpty()) {
                val info = waitingList.poll()
                addEffect(info.effectWrapper, info.type)
            }
        }
    }

    fun getSelectedEffect(): EffectWrapper? {
        return adjustView.selectedLayer?.let {
            getEffectWrapper(it)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if there is no parent fragment or if it does not implement Callback.
        callback = parentFragment as Callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates through the inflater that VeServices returns for this fragment, not through the
        // one passed in.
        return VeServices.getInstance().getLayoutInflater(this).inflate(R.layout.material_pro_fragment_adjust, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDetach() {
        super.onDetach()

        callback = null
    }

    /**
     * For sticker and double layers that have both transform infos, covertTransform is given the
     * layer, the edit rect and the video size before the change is reported. Other layer kinds are
     * reported unchanged.
     */
    override fun onLayerChanged(layer: BaseLayer) {
        val effectWrapper = getEffectWrapper(layer)
        if (effectWrapper != null) {
            if (layer is StickerLayer && effectWrapper.outerTransformInfo != null && effectWrapper.innerTransformInfo != null) {
                Layers.covertTransform(
                    effectWrapper.outerTransformInfo!!,
                    effectWrapper.innerTransformInfo!!,
                    layer,
                    editRect,
                    bgVideoWidth,
                    bgVideoHeight
                )
            } else if (layer is DoubleLayer && effectWrapper.outerTransformInfo != null && effectWrapper.innerTransformInfo != null) {
                Layers.covertTransform(
                    effectWrapper.outerTransformInfo!!,
                    effectWrapper.innerTransformInfo!!,
                    layer,
                    editRect,
                    bgVideoWidth,
                    bgVideoHeight
                )
            }
            callback?.onEffectChanged(effectWrapper)
        }
    }

    override fun onLayerClone(layer: BaseLayer) {
        val effectWrapper = getEffectWrapper(layer)
        if (effectWrapper != null) {
            callback?.onEffectClone(effectWrapper)
        }
    }

    override fun onLayerDeleted(layer: BaseLayer) {
        val effectWrapper = getEffectWrapper(layer)
        if (effectWrapper != null) {
            callback?.onEffectDeleted(effectWrapper)
        }
    }

    override fun onLayerEdit(layer: BaseLayer) {
        val effectWrapper = getEffectWrapper(layer)
        if (effectWrapper != null) {
            callback?.onEffectEdit(effectWrapper)
        }
    }

    override fun onLayerReplaced(layer: BaseLayer) {
        val effectWrapper = getEffectWrapper(layer)
        if (effectWrapper != null) {
            callback?.onEffectReplaced(effectWrapper)
        }
    }

    /**
     * A null layer is forwarded as a null selection; an unknown layer produces no callback.
     */
    override fun onLayerSelected(layer: BaseLayer?) {
        if (layer == null) {
            callback?.onEffectSelected(null)
            return
        }

        val effectWrapper = getEffectWrapper(layer)
        if (effectWrapper != null) {
            callback?.onEffectSelected(effectWrapper)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        adjustView.setOnLayerChangedListener(this)
        adjustView.addOnLayoutChangeListener(object :
            View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removed on its first call, so layout computes the rect only once; later changes
                // in size reach calcEditRect only through setVideoSize.
                v.removeOnLayoutChangeListener(this)
                calcEditRect()
            }
        })
    }

    fun removeEffect(effectWrapper: EffectWrapper) {
        // An effect not shown yet still gets removed from the list, and the layer is skipped
        // because the map has no entry for it.
        effectList.remove(effectWrapper)

        val layer = effectMap.remove(effectWrapper)
        if (layer != null) {
            adjustView.removeLayer(layer)
        }
    }

    fun setIsMoveSelectedLayerToTop(isMoveSelectedLayerToTop: Boolean) {
        // Silently ignored while there is no view.
        view?.let { adjustView.setIsMoveSelectedLayerToTop(isMoveSelectedLayerToTop) }
    }

    fun setSelectedEffect(effectWrapper: EffectWrapper?) {
        // A null or unknown wrapper gives a null layer, which is passed to setSelectedLayer as is.
        val layer = effectMap[effectWrapper]
        adjustView.setSelectedLayer(layer)
    }

    /**
     * If layout has not happened yet, calcEditRect returns early and the one-shot layout listener
     * computes the rect later with this size.
     */
    fun setVideoSize(bgVideoWidth: Int, bgVideoHeight: Int) {
        this.bgVideoWidth = bgVideoWidth
        this.bgVideoHeight = bgVideoHeight

        calcEditRect()
    }

}
