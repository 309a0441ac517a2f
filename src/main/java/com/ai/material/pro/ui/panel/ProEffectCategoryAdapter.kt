package com.ai.material.pro.ui.panel

import com.ai.material.pro.bean.EffectCategory
import com.ai.material.proeditor.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The effect categories, one name each. */
class ProEffectCategoryAdapter :
    BaseQuickAdapter<EffectCategory, BaseViewHolder>(R.layout.material_pro_item_effect_cate) {
    override fun convert(holder: BaseViewHolder, item: EffectCategory) {
        holder.setText(R.id.nameTv, item.name)
    }
}
