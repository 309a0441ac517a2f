package com.ai.fly.biz.material.edit

import android.app.Activity
import com.ai.fly.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The result screen's row of share channels ("WhatsApp", "Facebook", ..., "Other"); a tap is a child click. */
class MaterialEditResultShareAdapter(activity: Activity) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.material_edit_result_share_item) {

    init {
        addChildClickViewIds(R.id.share_item)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.share_item, item)
    }
}
