/*
 * Shows a multi-image input as one cell instead of a list. refreshImageList draws the first
 * selected image as the thumbnail, with a count badge over a shadow, or shows the add-image icon
 * when nothing is usable. Every tap on the cell or its children goes to the inherited onCellClick.
 * The views are lateinit and are set only in createView, so that method must run before initViews,
 * onBindInput or refreshImageList.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.File

/**
 * 多图输入类型组件(cell样式)
 */
class InputMultiImageCellComponent(context: Context, container: ViewGroup) :
    InputMultiImageComponent(context, container) {

    private lateinit var cellView: View
    private lateinit var imageView: ImageView
    private lateinit var shadowView: View
    private lateinit var tipsView: TextView

    override fun refreshImageList(selectImageList: List<UriResource>) {
        // Takes the path of the first image's URI. An empty list, or a null uri or path, falls
        // through to the placeholder branch.
        val imagePath = selectImageList.firstOrNull()?.uri?.path
        if (imagePath == null) {
            imageView.setImageResource(com.ai.material.videoeditor3.R.drawable.video_editor_ic_add_image)
            tipsView.text = ""
            tipsView.visibility = View.GONE
            shadowView.visibility = View.GONE
        } else {
            Glide.with(imageView)
                .load(File(imagePath))
                .into(imageView)
            // The badge counts every selected image, so three picks show "3" over the first
            // thumbnail.
            tipsView.text = selectImageList.size.toString()
            tipsView.visibility = View.VISIBLE
            shadowView.visibility = View.VISIBLE
        }
    }

    /**
     * Only redraws from the current selectedImages; this cell shows no title or hint from the
     * bean.
     */
    override fun onBindInput(bean: InputBean) {
        refreshImageList(selectedImages)
    }

    override fun initViews() {
        // 使用相同的点击监听
        val clickListener = View.OnClickListener {
            onCellClick()
        }
        // The cell and each child get the same listener, so a tap anywhere in the cell reaches
        // onCellClick.
        cellView.setOnClickListener(clickListener)
        imageView.setOnClickListener(clickListener)
        shadowView.setOnClickListener(clickListener)
        tipsView.setOnClickListener(clickListener)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(
            com.ai.material.videoeditor3.R.layout.video_editor_3_input_multi_img_cell,
            container,
            false
        )

        cellView = view
        imageView = cellView.findViewById(com.ai.material.videoeditor3.R.id.image_view)
        shadowView = cellView.findViewById(com.ai.material.videoeditor3.R.id.shadow_view)
        tipsView = cellView.findViewById(com.ai.material.videoeditor3.R.id.tips_view)
        return cellView
    }
}
