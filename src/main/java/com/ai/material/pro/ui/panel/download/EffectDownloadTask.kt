package com.ai.material.pro.ui.panel.download

import com.ai.material.pro.bean.EffectItem
import com.dralavo.commonutil.util.FileHashUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import java.io.File

/** Downloads an effect's zip; the file is named after the item and its URL, so a finished one is found again. */
class EffectDownloadTask(effectItem: EffectItem) : BaseDownloadTask<EffectItem>(effectItem) {
    override var type = TYPE_EFFECT

    override val id = effectItem.id.toLong()

    override val url = effectItem.videoSource ?: ""

    init {
        val dir = File(VeServices.getInstance().cache.tempCacheDir, "pro_effect")
        path = File(dir, "${effectItem.id}_${FileHashUtil.hash(url)}.zip").absolutePath
    }
}
