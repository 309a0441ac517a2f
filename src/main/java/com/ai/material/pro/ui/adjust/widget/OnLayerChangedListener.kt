package com.ai.material.pro.ui.adjust.widget

/** What the user did to a layer of the adjust view. */
interface OnLayerChangedListener {
    fun onLayerChanged(layer: BaseLayer)
    fun onLayerClone(layer: BaseLayer)
    fun onLayerDeleted(layer: BaseLayer)
    fun onLayerEdit(layer: BaseLayer)
    fun onLayerReplaced(layer: BaseLayer)
    fun onLayerSelected(layer: BaseLayer?)
}
