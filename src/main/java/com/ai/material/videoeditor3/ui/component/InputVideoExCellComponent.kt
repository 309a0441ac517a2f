/*
 * Shows one video input as a tappable cell with a thumbnail, a shadow overlay and a tips view.
 * createView inflates the layout and fills the three lateinit views, which initViews and updateUI
 * then use, so createView has to run before either. Every tap goes through one throttled listener:
 * it opens a popup when a video is already chosen, and otherwise opens the media picker. updateUI
 * reveals the overlays and draws the thumbnail, either from a decoded frame or straight from the
 * file.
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
import videoframe.VideoFrameLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InputVideoExCellComponent(context: Context, container: ViewGroup) : InputVideoExComponent(context, container) {

    /**
     * Set only in createView; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var imageView: ImageView
    lateinit var shadowView: View
    lateinit var tipsView: View

    override fun initViews() {
        val clickListener = View.OnClickListener {
            // Taps that ClickThrottle reports as too fast within a 500 ms window are ignored.
            if (ClickThrottle.isFastClick(500L)) {
                return@OnClickListener
            }
            // A non-null videoData means a video is already chosen, so the popup is anchored to
            // the thumbnail.
            if (videoData != null) {
                showPopup(imageView)
            } else {
                openMediaPicker()
            }
        }
        // Sharing one listener makes every part of the cell behave the same.
        rootView.setOnClickListener(clickListener)
        imageView.setOnClickListener(clickListener)
        shadowView.setOnClickListener(clickListener)
        tipsView.setOnClickListener(clickListener)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because the caller attaches the returned view.
        val rootView = inflater.inflate(R.layout.video_editor_3_input_video_cell, container, false)
        imageView = rootView.findViewById(R.id.image_view)
        shadowView = rootView.findViewById(R.id.shadow_view)
        tipsView = rootView.findViewById(R.id.tips_view)

        // Shadow and tips stay hidden until updateUI shows a chosen video.
        shadowView.visibility = View.GONE
        tipsView.visibility = View.GONE
        return rootView
    }

    /**
     * decodeFirst picks between decoding a frame through VideoFrameLoader and loading the file
     * directly through Glide.
     */
    override fun updateUI(decodeFirst: Boolean, filepath: String) {
        shadowView.visibility = View.VISIBLE
        tipsView.visibility = View.VISIBLE
        if (decodeFirst) {
            // Decode off the main thread, then show the bitmap on the main thread
            lifecycleScope.launch(Dispatchers.IO) {
                val bitmap = VideoFrameLoader.loadFrame(filepath)
                // If no frame is decoded, the image stays as it was while the shadow and tips are
                // already visible.
                if (bitmap != null) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        Glide.with(imageView)
                            .load(bitmap)
                            .into(imageView)
                    }
                }
            }
        } else {
            // Skips Glide's disk and memory caches, so a file rewritten at the same path is not
            // shown from an earlier cached copy.
            Glide.with(imageView)
                .load(File(filepath))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imageView)
        }
    }
}
