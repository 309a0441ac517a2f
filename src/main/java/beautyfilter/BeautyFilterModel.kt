package beautyfilter

import android.view.View
import com.bi.minivideo.main.camera.edit.model.LocalEffectItem

/** One row of the beauty-filter list; a tap on it goes to [onClick]. */
class BeautyFilterModel(val localEffectItem: LocalEffectItem, private val onClick: (BeautyFilterModel) -> Unit) {
    fun onItemClick(view: View) = onClick(this)
}
