/*
 * Input component that lets the user pick an mp4 video or an image, crop it, and show a cover.
 * Clicks go through an ad-gated callback. Choosing opens the media picker under request code
 * firstId. The picked path goes to the video or image cropper, both of which report back under
 * secondId. onActivityResult turns the crop result into VideoData, refreshes the cover, and
 * dispatches an input change. The fields marked @Save hold the selection and output paths.
 */
package com.ai.material.videoeditor3.ui.component

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.callback.AdsGatedClickHandler
import com.ai.material.videoeditor3.ui.component.bean.VideoData
import com.ai.material.videoeditor3.ui.cropper.VEImageCropperActivity
import com.ai.material.videoeditor3.widget.ImagePopupWindow
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.utils.shouldShowAd
import com.yy.bi.videoeditor.widget.VeCornerImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import saveme.Save
import videoframe.VideoFrameLoader
import java.io.File
import java.util.Locale

/**
 * 支持图片和视频的输入组件
 */
open class InputVideoExComponent(
    context: Context,
    container: ViewGroup,
) : BaseInputComponent<String>(context, container) {

    private var titleView: TextView? = null

    private var coverView: VeCornerImageView? = null

    private var inflatedView: View? = null

    /**
     * A null value means nothing has been chosen. It drives the click behaviour, shouldShowAds and
     * onInterceptInput.
     */
    @Save
    @JvmField
    var videoData: VideoData? = null

    /**
     * The picked source file. It is kept so that a later crop starts from the original rather than
     * from the cropped output.
     */
    @Save
    @JvmField
    var sourcePath: String? = null

    /**
     * Filled in onBindInput only while null, so a saved value is kept.
     */
    @Save
    @JvmField
    var outputVideoFile: File? = null

    /**
     * 裁剪图片时候用到的输出路径
     */
    @Save
    @JvmField
    var cropImageFile: File? = null

    /**
     * Created on the first showPopup and then reused. Its click handlers keep the anchor passed on
     * that first call.
     */
    private var popupWindow: ImagePopupWindow? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val root = inflater.inflate(R.layout.video_editor_3_input_video_ex, container, false)
        titleView = root.findViewById(R.id.title_tv)
        coverView = root.findViewById(R.id.choose_tv)
        inflatedView = root
        return root
    }

    /**
     * With no selection, a click goes straight to the choose flow. Otherwise it opens the
     * choose/crop popup.
     */
    override fun initViews() {
        val listener = View.OnClickListener {
            if (videoData == null) {
                callback.onWatchAdsClick(it, chooseType)
            } else {
                // 已有数据时弹出重新选择/裁剪菜单
                coverView?.let { view ->
                    showPopup(view)
                }
            }
        }

        coverView?.setOnClickListener(listener)
        titleView?.setOnClickListener(listener)
    }

    fun showPopup(anchor: View) {
        if (popupWindow == null) {
            popupWindow = ImagePopupWindow(context).apply {
                setOnClickListener(object : ImagePopupWindow.ClickListener() {
                    override fun onChooseClick(tag: Any?) {
                        callback.onWatchAdsClick(anchor, chooseType)
                    }

                    override fun onCropClick(tag: Any?) {
                        callback.onWatchAdsClick(anchor, cropType)
                    }
                })
            }
        }
        popupWindow?.show(anchor)
    }

    /**
     * Names are built from the ids. For example, firstId 3 and secondId 4 give video_wtp3_4_ok.mp4
     * and image_wtp_3_4_crop.jpg.
     */
    override fun onBindInput(bean: InputBean) {
        updateTitle(bean, false)

        if (outputVideoFile == null) {
            outputVideoFile = File(getResAbsolutePath("video_wtp${firstId}_${secondId}_ok.mp4")!!)
        }
        if (cropImageFile == null) {
            cropImageFile = File(getResAbsolutePath("image_wtp_${firstId}_${secondId}_crop.jpg")!!)
        }

        updateView()
    }

    /**
     * With fromUser set, the input title is always shown. Otherwise, the unlock text replaces the
     * title while bean.shouldShowAd() is true.
     */
    private fun updateTitle(bean: InputBean, fromUser: Boolean) {
        if (fromUser) {
            titleView?.text = inputBean.title
        } else {
            val text = if (!bean.shouldShowAd()) {
                inputBean.title
            } else {
                getString(R.string.watch_ad_unlock)
            }
            titleView?.text = text
        }
    }

    override fun updateView() {
        videoData?.let {
            updateUI(it.isVideo, it.filepath)
        }
    }

    /**
     * Set from outside and consumed once on the next onResume.
     */
    private var pendingPath: String? = null

    open fun setPendingPath(path: String?) {
        pendingPath = path
    }

    /**
     * The work is posted to the root view so it runs after resume. The path is cleared after one
     * attempt, and a file that no longer exists is dropped silently.
     */
    override fun onResume() {
        super.onResume()
        if (pendingPath != null) {
            getRootView().post {
                pendingPath?.let {
                    val file = File(it)
                    if (file.exists()) {
                        handleSelectedPath(file.absolutePath)
                    }
                    pendingPath = null
                }
            }
        }
    }

    /**
     * The extension check ignores case. For example, CLIP.MP4 goes to the video cropper, while any
     * other extension, such as .mov, goes to the image cropper.
     */
    private fun handleSelectedPath(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        sourcePath = path
        if (isMp4Path(path)) {
            cropVideo(path)
        } else {
            cropImage(path)
        }
    }

    private fun isMp4Path(path: String?): Boolean {
        return path?.lowercase(Locale.US)?.endsWith(".mp4") ?: false
    }

    private fun updateVideoData(data: VideoData) {
        videoData = data
        updateView()
        dispatchInputChangeEvent()
    }

    /**
     * 图片在这里裁剪
     */
    private fun cropImage(path: String) {
        // Removing the old crop means the existence check in onActivityResult only sees output
        // written by this crop.
        if (cropImageFile?.exists() == true) {
            cropImageFile?.delete()
        }

        val bean = inputBean
        // Aspect and output size both come from the bean. For example, width 720 and height 1280
        // give a 9:16 crop saved at 720x1280 as PNG.
        val option = VEImageCropperActivity.CropOption()
        option.aspectX = bean.width
        option.aspectY = bean.height
        option.outputX = bean.width
        option.outputY = bean.height
        option.outputFormat = VEImageCropperActivity.CropOption.OUTPUT_FORMAT_PNG

        VEImageCropperActivity.start(
            fragment,
            Uri.fromFile(File(path)),
            Uri.fromFile(cropImageFile),
            option,
            secondId
        )
    }

    private fun cropVideo(path: String) {
        val bean = inputBean
        val tempFileName = getResAbsolutePath("video_crop_${firstId}_${secondId}.mp4")
        // Both length arguments get bean.maxLength, and the result returns under secondId.
        mediaPicker.startVideoCropperForResult(
            fragment,
            path,
            tempFileName,
            bean.maxLength.toLong(),
            bean.maxLength.toLong(),
            bean.width,
            bean.height,
            0,
            bean.aspectRatioType,
            secondId
        )
    }

    /**
     * A video's first frame is loaded on the IO dispatcher and then shown on Main. An image file
     * is loaded directly.
     */
    open fun updateUI(isVideo: Boolean, filepath: String) {
        if (isVideo) {
            lifecycleScope.launch(Dispatchers.IO) {
                val cover = VideoFrameLoader.loadFrame(filepath)
                // If no frame can be loaded, the previous cover stays.
                if (cover != null) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        coverView?.let {
                            Glide.with(it).load(cover).into(it)
                        }
                    }
                }
            }
        } else {
            coverView?.let {
                // The disk and memory caches are skipped because every crop overwrites the same
                // cropImageFile path.
                Glide.with(it).load(File(filepath)).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(it)
            }
        }
    }

    open fun getSelectedVideo(): VideoData? {
        return videoData
    }

    /**
     * Returns true when validation is ignored or a selection exists. Otherwise it returns false,
     * showing the input's tips as a toast only when showTips is set.
     */
    override fun onInterceptInput(showTips: Boolean): Boolean {
        return if (inputBean.ignoreValid) {
            true
        } else if (getSelectedVideo() == null) {
            if (showTips) {
                VeServices.getInstance().toastService.showToast(inputBean.tips)
            }
            false
        } else {
            true
        }
    }

    /**
     * Receives the chooseType or cropType tag. shouldShowAds returns true only once videoData
     * exists.
     */
    private val callback = object : AdsGatedClickHandler() {
        override fun performAction(type: String) {
            // Choosing restores the plain title before opening the picker.
            if (type == chooseType) {
                // 恢复为原始标题
                updateTitle(
                    this@InputVideoExComponent.inputBean,
                    true
                )
                openMediaPicker()
            } else if (type == cropType) {
                videoData?.let {
                    if (it.isVideo) {
                        sourcePath?.let { path ->
                            cropVideo(path)
                        } ?: openMediaPicker()
                    } else {
                        sourcePath?.let { path ->
                            cropImage(path)
                        } ?: openMediaPicker()
                    }
                } ?: openMediaPicker()
            }
        }

        override val context: Context
            get() = this@InputVideoExComponent.fragment.requireContext()

        override val inputBean: InputBean?
            get() = this@InputVideoExComponent.inputBean

        override fun shouldShowAds(): Boolean {
            return videoData != null
        }
    }

    /**
     * The result comes back to onActivityResult under firstId.
     */
    protected fun openMediaPicker() {
        val bean = inputBean
        mediaPicker.startMediaPickerForResult(
            fragment,
            bean.maxLength, bean.maxLength, arrayOf("mp4"), 3,
            firstId,
            false, false, 0, 9, ArrayList(), null
        )
    }

    /**
     * firstId carries a picker result. For secondId, a video crop result is tried first. If there
     * is none and the result is RESULT_OK, the image crop file is used, but only if it exists.
     * Both ids return true even when cancelled, and any other code returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            firstId, secondId -> {
                if (requestCode == firstId) {
                    val path = mediaPicker.parseMediaResult(requestCode, resultCode, data)
                    handleSelectedPath(path)
                } else if (requestCode == secondId) {
                    val result = mediaPicker.parseVideoCropResult(requestCode, resultCode, data)
                    if (result != null) {
                        updateVideoData(VideoData.fromCropResult(result))
                    } else if (resultCode == RESULT_OK) {
                        val path = cropImageFile
                        if (path?.exists() == true) {
                            updateVideoData(VideoData(path.absolutePath, false))
                        }
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Tags passed through the ad-gated callback so that performAction knows which action to run.
     */
    val chooseType: String = "chooseVideo"
    val cropType: String = "cropVideo"
}
