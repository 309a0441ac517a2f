/*
 * Shows snapshot paths in which empty strings mark unfilled slots. setNewData counts the filled
 * entries to choose the highlighted row. convert then loads each path with a placeholder picked by
 * that row and numbers the empty slots.
 */
package com.yy.bi.videoeditor.record.ui

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.yy.bi.videoeditor.R

class RecordSnapshotAdapter : BaseQuickAdapter<String, BaseViewHolder> {

    var selectedPosition: Int = 0
        private set

    constructor(layoutResId: Int, data: MutableList<String>?) : super(layoutResId, data)

    constructor(data: MutableList<String>?) : this(R.layout.video_editor_item_effect_record, data)

    constructor() : this(R.layout.video_editor_item_effect_record, mutableListOf())

    override fun setNewData(data: MutableList<String>?) {
        // Counts the non-empty entries, so ["a", "b", "", ""] selects position 2, the first empty
        // slot when filled entries come first. Null data selects 0.
        selectedPosition = 0
        data?.forEach {
            if (it != "") {
                selectedPosition++
            }
        }
        super.setNewData(data)
    }

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.getView<ImageView>(R.id.snapshot_img)?.let {
            val placeholder: Int
            if (helper.layoutPosition == selectedPosition) {
                placeholder = R.drawable.video_editor_img_record_seleted
            } else {
                placeholder = R.drawable.video_editor_img_effect_record_unseleted
            }

            Glide.with(it).load(item).placeholder(placeholder).error(placeholder).into(it)

            // The number label is visible only for empty entries. Its text, set below for every
            // row, is the position plus one.
            if (item.equals("")){
                helper.setVisible(R.id.snapshot_index, true)
            }else{
                helper.setVisible(R.id.snapshot_index, false)
            }


        }
        helper.setText(R.id.snapshot_index, (helper.layoutPosition + 1).toString())

    }

}
