/*
 * Image input slot for a video-editor template: it shows a thumbnail of the chosen image, or an
 * add placeholder, and runs the flow from picking an image to cropping it. A pick may first be
 * checked for a face. The original is copied to originalFile on an IO coroutine, then either the
 * mask/segment cropper or the plain cropper writes into tmpCropFile. A result carrying secondId
 * turns tmpCropFile into imageUri, redraws and dispatches a change. Taps go through an ads-gated
 * callback whose performAction picks the action by flag. onBindInput must run before any crop,
 * since it fixes both file paths.
 */
package com.ai.material.videoeditor3.ui.component

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.callback.AdsGatedClickHandler
import com.ai.material.videoeditor3.ui.cropper.VEImageCropperActivity
import com.ai.material.videoeditor3.widget.ImagePopupWindow
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.cropper.VEMaskImageCropperActivity
import com.yy.bi.videoeditor.utils.decodeUri
import com.yy.bi.videoeditor.utils.recycle
import com.yy.bi.videoeditor.utils.shouldShowAd
import com.yy.bi.videoeditor.utils.MediaUtils
import com.yy.bi.videoeditor.utils.ResourceResolver
import com.yy.bi.videoeditor.widget.VeCornerImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import saveme.Save
import com.dralavo.log.Logger
import tv.athena.util.common.FileHelper
import java.io.File

open class InputImageComponent(context: Context, container: ViewGroup) :
    BaseInputComponent<String>(context, container) {

    /**
     * Uri of the image currently shown; null makes onInterceptInput fail and makes a thumbnail tap
     * open the picker rather than the popup.
     */
    @Save
    @JvmField
    var imageUri: Uri? = null // 当前选择的

    /**
     * Uncropped copy of the last pick, with its path fixed in onBindInput; the crop action
     * re-crops from it when it exists, and a cancelled crop deletes it.
     */
    @Save
    @JvmField
    var originalFile: File? = null // 原实始文件

    /**
     * Output target of both croppers and of copyResourceToTmp; applyTmpCropFile adopts it as
     * imageUri only when the file exists.
     */
    @Save
    @JvmField
    var tmpCropFile: File? = null // 操作的文件

    /**
     * Path consumed once on the next onResume by ImageRestoreTask, which clears it whether or not
     * the file exists.
     */
    @Save
    @JvmField
    var pendingPath: String? = null

    // 是否使用分割
    @Save
    @JvmField
    var useSegment = false

    var titleTv: TextView? = null
    private var chooseTv: VeCornerImageView? = null
    private var popupWindow: ImagePopupWindow? = null

    /**
     * Flags passed through the ads-gated callback and matched in performAction to choose between
     * opening the picker and opening the cropper.
     */
    val chooseImageType = "chooseImage"
    val cropImageType = "cropImage"

    open fun selectedImageUri(): Uri? = imageUri

    /**
     * Overwrites originalFile from the given path on the IO dispatcher without waiting; it does
     * nothing if path is null or originalFile is not yet set, and copy errors are only printed.
     */
    private fun backupOriginalFileAsync(path: String?) {
        val target = originalFile
        if (path != null && target != null) {
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    File(path).copyTo(target, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Segmentation types use the overload with the default media type; the others pass false and a
     * flag that is true when useThirdAvatar > 0 (1 gives true, 0 gives false).
     */
    fun startImagePicker() {
        if (!isSegmentType) {
            mediaPicker.startImagePickerForResult(
                fragment,
                REQUEST_SELECT_IMAGE,
                firstId,
                false,
                inputBean.photoTipsUrl,
                inputBean.useThirdAvatar > 0,
                faceDetectionFlags
            )
        } else {
            mediaPicker.startImagePickerForResult(
                fragment,
                REQUEST_SELECT_IMAGE,
                MediaUtils.defaultMediaType(),
                inputBean.photoTipsUrl,
                firstId,
                faceDetectionFlags
            )
        }
    }

    /**
     * Ensures tmpCropFile exists, then uses the mask cropper when a mask file is on disk or the
     * type is a segmentation type, with a full Rect of the input's width and height; otherwise the
     * plain cropper uses the same aspect and output size. Both launches pass secondId.
     */
    private fun startCrop(uri: Uri) {
        val inputBean = inputBean
        prepareTmpCropFile()

        if (hasMaskFile() || isSegmentType) {
            val width = inputBean.width
            val height = inputBean.height
            val selectRect = Rect(0, 0, width, height)

            var maskUri: Uri? = null
            if (inputBean.mask != null && inputBean.mask.isNotEmpty()) {
                val path = getResAbsolutePath(inputBean.mask)!!
                maskUri = Uri.fromFile(File(path))
            }

            var maskBgUri: Uri? = null
            if (inputBean.maskBg != null && inputBean.maskBg.isNotEmpty()) {
                val path = getResAbsolutePath(inputBean.maskBg)!!
                maskBgUri = Uri.fromFile(File(path))
            }

            // Segmentation is only requested when useSegment is set; type "HeadSegmentImage" with
            // useSegment true gives 2, because the match ignores case, while useSegment false
            // leaves 0.
            var segmentType = 0
            if (useSegment) {
                segmentType = when {
                    "segmentimage".equals(inputBean.type, true) -> 1 // 物体
                    "headsegmentimage".equals(inputBean.type, true) -> 2 // 头像
                    "catdogsegment".equals(inputBean.type, true) -> 3 // 猫狗
                    else -> 0
                }
            }

            VEMaskImageCropperActivity.launch(
                fragment,
                uri,
                maskUri,
                maskBgUri,
                selectRect,
                tmpCropFile!!.absolutePath,
                segmentType,
                secondId
            )
        } else {
            val cropOption = VEImageCropperActivity.CropOption()
            cropOption.aspectX = inputBean.width
            cropOption.aspectY = inputBean.height
            cropOption.outputX = inputBean.width
            cropOption.outputY = inputBean.height
            // The format follows the input's path extension: ".jpg" gives JPG, and anything else,
            // ".jpeg" included, gives PNG.
            if (inputBean.pathExtension() == ".jpg") {
                cropOption.outputFormat = VEImageCropperActivity.CropOption.OUTPUT_FORMAT_JPG
            } else {
                cropOption.outputFormat = VEImageCropperActivity.CropOption.OUTPUT_FORMAT_PNG
            }
            VEImageCropperActivity.start(
                fragment,
                uri,
                Uri.fromFile(tmpCropFile),
                cropOption,
                secondId,
            )
        }
    }

    /**
     * Decodes within 1080x1080 before asking the face service; a uri that cannot be decoded counts
     * as no face, and the bitmap is recycled on every exit, including when hasFace throws.
     */
    private fun containsFace(uri: Uri): Boolean {
        var bitmap: Bitmap? = null
        try {
            bitmap = decodeUri(context, uri, 1080, 1080)
            bitmap ?: return false
            return com.yy.bi.videoeditor.interfaces.VeServices.getInstance()
                .venus.hasFace(bitmap)

        } finally {
            recycle(bitmap)
        }
    }

    /**
     * The path is built once from firstId, secondId and the extension, so each slot has its own
     * crop file and later calls reuse it.
     */
    private fun prepareTmpCropFile() {
        if (tmpCropFile == null) {
            tmpCropFile =
                File(getResAbsolutePath("/tmp_img_abc_ttt_$firstId" + "_${secondId}" + inputBean.pathExtension())!!)
        }
    }

    /**
     * True only when the mask name resolves to an existing regular file; a mask with no file sends
     * non-segmentation types to the plain cropper.
     */
    private fun hasMaskFile(): Boolean {
        if (inputBean.mask != null && inputBean.mask.isNotEmpty()) {
            val path = getResAbsolutePath(inputBean.mask)!!
            val file = File(path)
            return file.exists() && file.isFile
        }
        return false
    }

    /**
     * Case-insensitive match on the same three types that startCrop maps to segment codes.
     */
    private val isSegmentType: Boolean
        get() = (("segmentimage".equals(inputBean.type, true)
                || "headsegmentimage".equals(inputBean.type, true)
                || "catdogsegment".equals(inputBean.type, true)))

    /**
     * Returns false and changes nothing when tmpCropFile is null or missing; otherwise it redraws
     * the thumbnail and notifies listeners.
     */
    open fun applyTmpCropFile(): Boolean {
        val file = tmpCropFile?.takeIf { it.exists() } ?: return false
        imageUri = Uri.fromFile(file)
        Logger.log(TAG, "setImageURI %s", imageUri)
        updateView()
        dispatchInputChangeEvent()
        return true
    }

    /**
     * The face check comes first; a pick with no face shows a dialog whose confirm reopens the
     * picker, and that pick is dropped. Third-party avatars skip cropping and are copied straight
     * into tmpCropFile. Other picks set useSegment when the path is not local, back up the
     * original and open the cropper.
     */
    open fun onPickerResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val pick = mediaPicker.parseImageResult(requestCode, resultCode, data)

        // 检测是否有人脸
        if (pick != null && pick.uri != null && inputBean.needFaceDetect()) {
            if (!containsFace(pick.uri!!)) {
                showConfirmDialog(
                    context.getString(R.string.video_editor_select_a_face_photo),
                    context.getString(R.string.video_editor_okay)
                ) { dialog, which -> startImagePicker() }
                return
            }
        }

        if (pick != null && pick.isThirdPartyAvatar && pick.uri != null) {
            copyResourceToTmp(pick, true)
        } else if (pick?.uri != null) {
            useSegment = !MediaUtils.isLocalPath(pick.uri!!.path)
            backupOriginalFileAsync(pick.uri!!.path)
            startCrop(pick.uri!!)
        }
    }

    /**
     * Used by avatar picks (notify true) and by the initial resource (notify false, so binding
     * fires no change event); any exception, such as a null path, is printed before imageUri is
     * touched.
     */
    private fun copyResourceToTmp(pick: UriResource, notify: Boolean) {
        try {
            val path = pick.uri!!.path
            backupOriginalFileAsync(path)
            FileHelper.copyFile(File(path!!), tmpCropFile)
            imageUri = Uri.fromFile(tmpCropFile)
            updateView()
            if (notify) {
                // 通知选择了头像
                dispatchInputChangeEvent()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun setPendingImagePath(path: String?) {
        pendingPath = path
    }

    /**
     * forceTitle shows the real title even when locked; otherwise a locked input shows the
     * watch-ad text. The lock is read from the parameter, but the title text comes from
     * this.inputBean.
     */
    private fun updateTitle(inputBean: InputBean, forceTitle: Boolean) {
        if (forceTitle) {
            titleTv?.text = this.inputBean.title
            return
        }
        val isLocked = inputBean.shouldShowAd()
        val title = if (!isLocked) this.inputBean.title else getString(R.string.watch_ad_unlock)
        titleTv?.text = title
    }

    /**
     * The file paths are fixed before loadInitialResource copies into tmpCropFile; updateView runs
     * first, so a restored imageUri or the placeholder appears at once.
     */
    override fun onBindInput(inputBean: InputBean) {
        updateTitle(inputBean, false)
        if (originalFile == null) {
            originalFile =
                File(getResAbsolutePath("/tmp_img_abc_original_$firstId" + "_${secondId}" + this.inputBean.pathExtension())!!)
        }
        prepareTmpCropFile()
        updateView()
        loadInitialResource()
    }

    private fun loadInitialResource() {
        val pick = ResourceResolver.resolve(inputBean)
        pick ?: return
        copyResourceToTmp(pick, false)
    }

    /**
     * A null or missing file shows the themed add drawable; otherwise Glide loads it with disk and
     * memory caching off, since the crop output reuses one path and a cached result could show an
     * earlier crop.
     */
    open fun loadImage(image: File?) {
        if (image == null || !image.exists()) {
            // 加载加号图片
            chooseTv?.apply {
                setImageDrawable(VeServices.getInstance().getThemeDrawable(R.attr.video_editor_input_add_image))
            }
            return
        }
        chooseTv?.let {
            Glide.with(it).load(image)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .centerCrop()
                .into(it)
        }
    }

    /**
     * The popup is built once, so its listeners keep the view from the first call; both actions go
     * through the ads-gated callback.
     */
    open fun showPopup(v: View) {
        if (popupWindow == null) {
            popupWindow = ImagePopupWindow(context).apply {
                setOnClickListener(object : ImagePopupWindow.ClickListener() {
                    override fun onChooseClick(data: Any?) {
                        callback.onWatchAdsClick(v, chooseImageType)
                    }

                    override fun onCropClick(data: Any?) {
                        callback.onWatchAdsClick(v, cropImageType)
                    }
                })
            }
        }
        popupWindow?.show(v)
    }

    /**
     * Returns without a dialog when the fragment has no activity or the activity is finishing or
     * destroyed.
     */
    private fun showConfirmDialog(
        title: String,
        ok: String,
        callback: DialogInterface.OnClickListener
    ) {
        var activity = fragment.activity
        activity = if (activity == null || activity.isFinishing || activity.isDestroyed) null else activity
        activity ?: return
        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).apply {
            setMessage(title)
            setNegativeButton(R.string.video_editor_cancel, null)
            setPositiveButton(ok, callback)
            show()
        }
    }

    /**
     * Until an image exists, every tap opens the choose flow; after that, a thumbnail tap removes
     * the root listener and shows the choose/crop popup.
     */
    override fun initViews() {
        val click = View.OnClickListener {
            callback.onWatchAdsClick(it, chooseImageType)
        }
        rootView.setOnClickListener(click)
        titleTv?.setOnClickListener(click)
        chooseTv?.setOnClickListener(View.OnClickListener { model ->
            if (imageUri == null) {
                callback.onWatchAdsClick(model, chooseImageType)
            } else {
                rootView.setOnClickListener(null)
                showPopup(model)
            }
        })
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = inflater.inflate(
            R.layout.video_editor_3_input_image, container, false
        )
        titleTv = rootView.findViewById(R.id.title_tv)
        chooseTv = rootView.findViewById(R.id.choose_tv)
        return rootView
    }

    /**
     * Posting runs the restore later from the view's message queue, not inside onResume.
     */
    override fun onResume() {
        super.onResume()
        pendingPath?.let {
            rootView.post(ImageRestoreTask(it, this))
        }
    }

    // 恢复待处理的图片并进入裁剪
    private class ImageRestoreTask(
        private val path: String,
        private val imageInputComponent: InputImageComponent
    ) : Runnable {
        /**
         * A missing file is ignored, but pendingPath is cleared either way, so each set path is
         * restored at most once.
         */
        override fun run() {
            val file = File(path)
            if (file.exists()) {
                imageInputComponent.backupOriginalFileAsync(file.absolutePath)
                val uri = Uri.fromFile(file)
                imageInputComponent.startCrop(uri)
            }
            imageInputComponent.pendingPath = null
        }
    }

    /**
     * Only firstId (picker result) and secondId (crop result) are claimed; any other code returns
     * false untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != firstId && requestCode != secondId) {
            return false
        }
        if (requestCode == firstId) {
            onPickerResult(requestCode, resultCode, data)
        } else if (requestCode == secondId) {
            if (resultCode != Activity.RESULT_OK) {
                // 取消了裁剪也意味着结束了
                originalFile?.delete()
            } else {
                applyTmpCropFile()
            }
        }
        return true
    }

    /**
     * A null or empty path becomes null, which loadImage shows as the add placeholder.
     */
    override fun updateView() {
        loadImage(imageUri?.path?.takeIf { it.isNotEmpty() }?.let {
            File(it)
        })
    }

    /**
     * Passes when ignoreValid is set or an image is chosen; on failure with showTips, the input's
     * tips text is shown as a toast.
     */
    override fun onInterceptInput(showTips: Boolean): Boolean {
        if (inputBean.ignoreValid) {
            return true
        }

        if (imageUri == null) {
            if (showTips) {
                com.yy.bi.videoeditor.interfaces.VeServices.getInstance()
                    .toastService.showToast(inputBean.tips)
            }
            return false
        }
        return true
    }

    private val callback = object : AdsGatedClickHandler() {
        // True only once an image exists.
        override fun shouldShowAds() = imageUri != null

        override val inputBean: InputBean
            get() = this@InputImageComponent.inputBean

        override val context: Context
            get() = fragment.requireContext()

        // Choose restores the real title and opens the picker; crop prefers the backed-up
        // originalFile so it starts from the uncropped image, falls back to imageUri, and does
        // nothing when both are absent.
        override fun performAction(flag: String) {
            when (flag) {
                chooseImageType -> {
                    updateTitle(inputBean, true)
                    startImagePicker()
                }
                cropImageType -> {
                    (originalFile?.takeIf { it.exists() }?.let {
                        Uri.fromFile(it)
                    } ?: imageUri)?.let {
                        startCrop(it)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "InputImageComponent"
        private const val REQUEST_SELECT_IMAGE = 11
    }
}
