/*
 * A form row that takes one video. Tapping the thumbnail or the title opens a single-mp4 picker,
 * and the picked path goes to a cropper. The cropper's output then replaces the input file, which
 * refreshes the thumbnail and dispatches a change. Picking uses the request code firstId and
 * cropping uses secondId, and onActivityResult routes results by those two ids. inputVideoFile is
 * first assigned in onBindInput, so getUserInputData returns null before binding or while the file
 * is absent, and validation relies on that.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.utils.ResourceResolver
import com.yy.bi.videoeditor.widget.VeCornerImageView
import com.ai.material.videoeditor3.R
import videoframe.VideoFrameLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

open class InputVideoComponent protected constructor(context: Context, container: ViewGroup) :
    BaseInputComponent<String>(context, container) {

    private var titleView: TextView? = null
    var thumbnailView: VeCornerImageView? = null
        private set
    private var inputView: View? = null

    /**
     * Built lazily on first access. The non-null assertion throws if getResAbsolutePath returns
     * null.
     */
    private val cropVideoFile: File by lazy { File(getResAbsolutePath("video_wtp${firstId}_${secondId}_crop.mp4")!!) }

    private lateinit var inputVideoFile: File

    open fun getUserInputData(): Any? {
        // inputVideoFile is lateinit and only assigned in onBindInput, so this guard avoids an
        // exception before binding.
        if (!this::inputVideoFile.isInitialized) return null
        return inputVideoFile.takeIf { it.exists() }?.absolutePath
    }

    private fun replaceVideoFile(file: File) {
        // The old file is deleted first so that the cropped file can be renamed onto its path. The
        // preview and the change event follow afterwards.
        inputVideoFile.delete()
        file.renameTo(inputVideoFile)
        updateVideoPreviewImage(inputVideoFile.absolutePath)
        dispatchInputChangeEvent()
    }

    private fun cropVideo(videoPath: String?) {
        if (videoPath.isNullOrEmpty()) return
        if (cropVideoFile.exists()) {
            cropVideoFile.delete()
        }
        val inputBean = inputBean
        // The crop result returns to onActivityResult under secondId, with its output written to
        // cropVideoFile.
        mediaPicker.startVideoCropperForResult(
            fragment,
            videoPath,
            cropVideoFile.absolutePath,
            inputBean.maxLength.toLong(),
            inputBean.maxLength.toLong(),
            inputBean.width,
            inputBean.height,
            0,
            inputBean.aspectRatioType,
            secondId
        )
    }

    private fun loadSelectedVideo() {
        // A resolved file that exists overrides whatever onBindInput chose before this call.
        ResourceResolver.resolve(this.inputBean)?.let {
            val file = File(it.uri?.path)
            if (file.exists()) {
                inputVideoFile = file
                updateVideoPreviewImage(file.absolutePath)
            }
        }
    }

    fun updateVideoPreviewImage(videoPath: String) {
        // The frame is decoded on the IO dispatcher. A null bitmap leaves the thumbnail untouched,
        // and Glide is only called on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val bitmap = VideoFrameLoader.loadFrame(videoPath)
            if (bitmap != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    thumbnailView?.let { Glide.with(it).load(bitmap).into(it) }
                }
            }
        }
    }

    override fun onInterceptInput(showTips: Boolean): Boolean {
        if (inputBean.ignoreValid) return true
        if (getUserInputData() == null) {
            if (showTips) VeServices.getInstance().toastService.showToast(inputBean.tips)
            return false
        }
        return true
    }

    override fun onBindInput(inputBean: InputBean) {
        titleView?.text = inputBean.title
        // The default target path is named after both ids. An existing selectData path and then
        // the resolver's file can each override it, in that order.
        inputVideoFile = File(getResAbsolutePath("video_wtp${firstId}_${secondId}_ok.mp4")!!)
        (inputBean.selectData as? String)?.let { path ->
            File(path).takeIf { it.exists() }?.let { file ->
                inputVideoFile = file
                updateVideoPreviewImage(file.absolutePath)
            }
        }
        loadSelectedVideo()
    }

    override fun initViews() {
        val listener = View.OnClickListener {
            mediaPicker.justSingleMediaPickerForResult(
                fragment,
                firstId,
                arrayOf("mp4"),
                inputBean.maxLength
            )
        }
        thumbnailView?.setOnClickListener(listener)
        titleView?.setOnClickListener(listener)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val v = inflater.inflate(R.layout.video_editor_3_input_video, container, false)
        this.titleView = v.findViewById(R.id.title_tv)
        this.thumbnailView = v.findViewById(R.id.choose_tv)
        this.inputView = v
        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != firstId && requestCode != secondId) return false
        if (requestCode == firstId) {
            val result = mediaPicker.parseImageResult(requestCode, resultCode, data)
            // A null or empty picked path makes cropVideo return without starting the cropper.
            cropVideo(result?.uri?.path)
        } else if (requestCode == secondId) {
            // The file is replaced only when the cropper reports a result and its output file
            // actually exists.
            if (mediaPicker.parseVideoCropResult(
                    requestCode,
                    resultCode,
                    data
                ) != null && cropVideoFile.exists()
            ) {
                replaceVideoFile(cropVideoFile)
            }
        }
        // Both ids are consumed here, even when nothing was replaced.
        return true
    }

    /**
     * Left empty because the thumbnail is refreshed through updateVideoPreviewImage instead.
     */
    override fun updateView() {
    }
}
