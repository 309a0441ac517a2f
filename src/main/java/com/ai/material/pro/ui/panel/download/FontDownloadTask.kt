/*
 * Downloads an effect item's font to the cache file named by its first input's font name.
 */
package com.ai.material.pro.ui.panel.download

import com.ai.material.pro.bean.EffectItem

class FontDownloadTask(effectItem: EffectItem) : BaseDownloadTask<EffectItem>(effectItem) {
    override var type = TYPE_FONT

    override val id = super.extData.id + 6_150_000L

    /**
     * Construction throws if the item has no font url.
     */
    override val url = super.extData.fontUrl!!

    init {
        val fontName = effectItem.inputList?.firstOrNull()?.fontName ?: "MSYH"
        path = FontManger.getFontFile(fontName).absolutePath
    }

}
