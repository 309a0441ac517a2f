/*
 * Shows a single music input as a cell, with the chosen track's cover image or an add-music icon.
 * A tap first backs up the default music, then calls handleMusicLyric and handleMusicSegments with
 * false. It then opens the music picker, limited to the input's maxLength and to mp3 or aac, with
 * firstId as the request code, and reports a statistics event. The views are lateinit and are set
 * only in createView, so that must run before initViews or updateMusicName.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.MusicBean

/**
 * 单个音乐的输入类型ui组件(cell样式)
 */
class InputMusicCellComponent(context: Context, container: ViewGroup) :
    InputMusicComponent(context, container) {

    private lateinit var cellView: View
    private lateinit var imageView: ImageView

    private lateinit var shadowView: View
    private lateinit var tipsView: View

    /**
     * A null bean resets to the placeholder and hides the overlay; otherwise the cover is loaded
     * from bean.imgUrl. tipsView is a plain View, so only its visibility changes and no text is
     * set.
     */
    override fun updateMusicName(bean: MusicBean?) {
        if (bean == null) {
            imageView.setImageResource(com.ai.material.videoeditor3.R.drawable.video_editor_ic_add_music)
            shadowView.visibility = View.GONE
            tipsView.visibility = View.GONE
        } else {
            Glide.with(imageView)
                .load(bean.imgUrl)
                .into(imageView)
            shadowView.visibility = View.VISIBLE
            tipsView.visibility = View.VISIBLE
        }
    }

    fun release() {
    }

    override fun initViews() {
        val clickListener = View.OnClickListener {
            // The default music, lyric and beat files are backed up before the picker opens.
            backupDefaultMusicAsync()
            handleMusicLyric(false)
            handleMusicSegments(false)
            // maxLength is widened to Long for the picker, and the picker's reply comes back under
            // firstId.
            mediaPicker.startMusicPickerForResult(
                fragment,
                inputBean.maxLength.toLong(),
                arrayOf(
                    "mp3", "aac"
                ),
                firstId
            )
            // A statistics event tagged with materialId is sent on each tap, whether or not a track
            // is then chosen.
            val veService = VeServices.getInstance()
            veService.getEventReporter()
                .reportEvent("MaterialLocalVideoSelectMusic", materialId)
        }
        // Only these three views get the listener; imageView gets none of its own.
        tipsView.setOnClickListener(clickListener)
        shadowView.setOnClickListener(clickListener)
        cellView.setOnClickListener(clickListener)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view =
            inflater.inflate(com.ai.material.videoeditor3.R.layout.video_editor_3_music_cell, container, false)
        cellView = view
        imageView = cellView.findViewById(com.ai.material.videoeditor3.R.id.image_view)
        shadowView = cellView.findViewById(com.ai.material.videoeditor3.R.id.shadow_view)
        tipsView = cellView.findViewById(com.ai.material.videoeditor3.R.id.tips_view)
        return cellView
    }
}
