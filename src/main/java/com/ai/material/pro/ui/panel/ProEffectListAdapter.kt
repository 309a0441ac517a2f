package com.ai.material.pro.ui.panel

import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.ai.material.pro.bean.EffectItem
import com.ai.material.proeditor.R
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The effects of a category, square cells [itemWidthPx] wide: the thumbnail, the download state
 * (-1 to download, 0 downloading, 2 failed) and the selection. Payload maps redraw only the state
 * ("PAYLOAD_EVENT" "event_status") or the selection ("event_sel", "PAYLOAD_PARAM" true/false).
 */
class ProEffectListAdapter(private val activity: FragmentActivity?, private val itemWidthPx: Int) :
    BaseQuickAdapter<EffectItem, BaseViewHolder>(R.layout.material_pro_item_effect), LoadMoreModule {

    var selectEffectItem: EffectItem? = null

    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        viewHolder.itemView.layoutParams = viewHolder.itemView.layoutParams.apply {
            width = itemWidthPx
            height = itemWidthPx
        } ?: ViewGroup.LayoutParams(itemWidthPx, itemWidthPx)
    }

    override fun convert(holder: BaseViewHolder, item: EffectItem) {
        val image = holder.getView<ImageView>(R.id.effectIv)
        if (item.id == -1) {
            image.setImageResource(R.drawable.material_pro_ic_effect_none)
        } else if (activity != null && !activity.isDestroyed) {
            Glide.with(activity).load(item.effImg).into(image)
        }
        holder.setText(R.id.effectNameTv, item.name ?: "")
        bindStatus(holder, item)
        holder.setVisible(R.id.selView, item == selectEffectItem)
    }

    override fun convert(holder: BaseViewHolder, item: EffectItem, payloads: List<Any>) {
        for (payload in payloads) {
            val map = payload as? Map<*, *> ?: continue
            when (map["PAYLOAD_EVENT"]) {
                "event_status" -> bindStatus(holder, item)
                "event_sel" -> holder.setVisible(R.id.selView, map["PAYLOAD_PARAM"] == true)
            }
        }
    }

    private fun bindStatus(holder: BaseViewHolder, item: EffectItem) {
        val status = if (item.id == -1) 1 else item.status
        holder.setGone(R.id.downloadIv, status != -1)
        holder.setGone(R.id.loadingPb, status != 0)
        holder.setGone(R.id.failedIv, status != 2)
    }
}
