/*
 * Shows a popup with crop and replace actions, centred above an anchor view. All the work happens
 * in the constructor. It inflates the layout and wires both buttons to report to clickListener and
 * then dismiss. It then measures the content and shows the window at once.
 */
package com.yy.bi.videoeditor.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.interfaces.VeServices

/**
 * 图片操作弹窗（裁剪、替换），显示在指定View上方
 */
class ImagePopWindow(context: Context?, v: View) : PopupWindow(context) {

    /**
     * Read at click time, so it can be assigned after construction even though the popup is
     * already showing.
     */
    var clickListener: ImagePopListener? = null

    interface ImagePopListener {

        fun onCrop()

        fun onReplace()

    }

    init {
        val inflater = VeServices.getInstance().getLayoutInflater(context)
        val view = inflater.inflate(R.layout.video_editor_img_pop_window, null, false)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Outside touches dismiss the popup; the transparent drawable leaves only the inflated
        // layout visible.
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val crop = view.findViewById<View>(R.id.pop_window_crop)
        val replace = view.findViewById<View>(R.id.pop_window_replace)
        crop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onCrop()
                //消失
                dismiss()
            }
        })
        replace.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onReplace()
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
        // Centres the popup on the anchor: an anchor at x 100 that is 40 wide, with a 120-wide
        // popup, gives 100 - (60 - 20) = 60.
        val x = location[0] - (view.measuredWidth / 2 - v.width / 2)
        // Puts the popup's bottom edge at the anchor's top edge.
        val y = location[1] - view.measuredHeight
        showAtLocation(v, Gravity.NO_GRAVITY, x, y)
    }


}
