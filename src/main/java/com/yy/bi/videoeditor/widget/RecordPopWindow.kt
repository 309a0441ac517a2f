/*
 * Shows a record prompt centred above an anchor view as soon as it is constructed. A tap anywhere
 * on the layout root reports onRecordClick to clickListener and dismisses the popup.
 */
package com.yy.bi.videoeditor.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.dralavo.commonutil.util.DimensionUtil
import com.yy.bi.videoeditor.R

/**
 * 录制弹窗，显示在指定View上方
 */
class RecordPopWindow(context: Context?, v: View) : PopupWindow(context) {

    var clickListener: RecordPopListener? = null

    interface RecordPopListener {

        /**
         * 点击录制
         */
        fun onRecordClick()
    }

    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.video_editor_record_pop_window, null, false)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The root view takes the click, so the whole popup acts as one button.
        val popRoot = view.findViewById<View>(R.id.pop_window_root)
        popRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onRecordClick()
                //消失
                dismiss()
            }
        })

        //测量自己的View宽高
        view.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        // Centres on the anchor: x = anchor left - (popup width / 2 - anchor width / 2).
        val x = location[0] - (view.measuredWidth / 2 - v.width / 2)
        // Lifts the popup 6 dp above the anchor's top edge, converted to pixels by
        // DimensionUtil.dip2px.
        val y = location[1] - view.measuredHeight - DimensionUtil.dip2px(6.0f)
        showAtLocation(v, Gravity.NO_GRAVITY, x, y)
    }
}
