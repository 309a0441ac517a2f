/*
 * Shows an image input slot as a cell holding either a placeholder or the chosen picture, with the
 * shadow and tips overlays visible only for a picture. createView fills the lateinit view fields,
 * so it must run before loadImage or initViews. A tap then starts picking or opens a popup,
 * depending on whether an image is set.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ai.material.videoeditor3.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.yy.bi.videoeditor.utils.ClickThrottle
import java.io.File

class InputImageCellComponent(context: Context, container: ViewGroup): InputImageComponent(context, container) {
    private lateinit var cellView: View
    private lateinit var imageView: ImageView
    private lateinit var shadowView: View
    private lateinit var tipsView: View


    override fun loadImage(file: File?) {
        // A path whose file no longer exists falls back to the same empty state as null.
        if (file == null || !file.exists()) {
            imageView.setImageResource(R.drawable.video_editor_ic_add_image)
            shadowView.visibility = View.GONE
            tipsView.visibility = View.GONE
        } else {
            shadowView.visibility = View.VISIBLE
            tipsView.visibility = View.VISIBLE
            Glide.with(imageView)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .centerCrop()
                .into(imageView)
        }
    }

    override fun initViews() {
        // One listener is shared by all four views, so a tap anywhere on the cell acts the same.
        val clickListener = View.OnClickListener {
            // Ignore repeated clicks within 500 ms
            if (!ClickThrottle.isFastClick(500L)) {
                if (imageUri == null) {
                    startImagePicker()
                } else {
                    rootView.setOnClickListener(null)
                    showPopup(imageView)
                }
            }
        }
        cellView.setOnClickListener(clickListener)
        imageView.setOnClickListener(clickListener)
        shadowView.setOnClickListener(clickListener)
        tipsView.setOnClickListener(clickListener)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        cellView = inflater.inflate(R.layout.video_editor_3_input_image_cell, container, false)
        imageView = cellView.findViewById(R.id.image_view)
        shadowView = cellView.findViewById(R.id.shadow_view)
        tipsView = cellView.findViewById(R.id.tips_view)
        // The cell starts in the empty placeholder state.
        loadImage(null)
        return cellView
    }
}
