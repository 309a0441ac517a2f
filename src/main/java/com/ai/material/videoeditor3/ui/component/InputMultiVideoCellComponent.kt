/*
 * Shows a multi-video input as one cell instead of a list. showVideos uses the first video's file
 * as the thumbnail, loaded through Glide with centerCrop, and puts the total count in a badge over
 * a shadow. An empty list resets the cell to the add-video icon. Every tap on the cell or its
 * children calls startMediaPicker. The views are lateinit and are assigned only in createView, so
 * it must run before initViews, updateHeader or showVideos.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ai.material.videoeditor3.ui.component.bean.VideoData
import com.bumptech.glide.Glide
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.File
import java.util.ArrayList

/**
 * 多视频输入类型组件(cell样式)
 */
class InputMultiVideoCellComponent(context: Context, container: ViewGroup) :
    InputMultiVideoComponent(context, container) {
    private lateinit var cellView: View
    private lateinit var imageView: ImageView
    private lateinit var shadowView: View
    private lateinit var tipsView: TextView

    override fun initViews() {
        // A single listener is shared by the cell and all three children, so a tap anywhere opens
        // the picker.
        val clickListener = View.OnClickListener { startMediaPicker() }
        cellView.setOnClickListener(clickListener)
        imageView.setOnClickListener(clickListener)
        shadowView.setOnClickListener(clickListener)
        tipsView.setOnClickListener(clickListener)
    }

    /**
     * Ignores the bean and only puts the cell in its empty state; unlike the empty branch of
     * showVideos, it leaves the badge text as it was.
     */
    override fun updateHeader(bean: InputBean) {
        imageView.setImageResource(com.ai.material.videoeditor3.R.drawable.video_editor_ic_add_video)
        shadowView.visibility = View.GONE
        tipsView.visibility = View.GONE
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(
            com.ai.material.videoeditor3.R.layout.video_editor_3_input_multi_video_cell,
            container,
            false
        )
        cellView = view
        imageView = cellView.findViewById(com.ai.material.videoeditor3.R.id.image_view)
        shadowView = cellView.findViewById(com.ai.material.videoeditor3.R.id.shadow_view)
        tipsView = cellView.findViewById(com.ai.material.videoeditor3.R.id.tips_view)
        return cellView
    }

    /**
     * For example, two videos give a badge of "2", and the thumbnail comes from
     * videoList[0].filepath.
     */
    override fun showVideos(videoList: ArrayList<VideoData>) {
        if (videoList.isEmpty()) {
            imageView.setImageResource(com.ai.material.videoeditor3.R.drawable.video_editor_ic_add_video)
            tipsView.text = ""
            tipsView.visibility = View.GONE
            shadowView.visibility = View.GONE
        } else {
            tipsView.text = "${videoList.size}"
            tipsView.visibility = View.VISIBLE
            shadowView.visibility = View.VISIBLE
            Glide.with(imageView)
                .load(File(videoList.get(0).filepath))
                .centerCrop()
                .into(imageView)
        }
    }
}
