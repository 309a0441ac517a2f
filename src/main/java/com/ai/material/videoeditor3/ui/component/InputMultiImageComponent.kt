/*
 * Lets the user choose several images for one template input, shows them as a horizontal strip,
 * and lets them be reordered by drag, replaced or cropped. Every user action goes through an
 * ad-gated click handler, whose performAction starts the picker, the replace picker or a cropper,
 * or commits a drag; cancelling the ad undoes the drag. Picker and cropper results return through
 * onActivityResult, and each apply method rewrites showingImages, rebuilds selectedImages padded
 * to the slot count, refreshes the list and dispatches an input change event. The drag fields are
 * shared by the adapter and the handler and are reset after each commit or undo.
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.callback.AdsGatedClickHandler
import com.ai.material.videoeditor3.ui.cropper.VEImageCropperActivity
import com.ai.material.videoeditor3.widget.ImagePopupWindow
import com.ai.material.videoeditor3.widget.ItemTouchCallback
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dralavo.commonutil.util.DimensionUtil
import com.dralavo.commonutil.util.SpUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.MediaCropOption
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.InputMultiBean
import com.yy.bi.videoeditor.ui.cropper.VEMaskImageCropperActivity
import com.yy.bi.videoeditor.utils.decodeUri
import com.yy.bi.videoeditor.utils.shouldShowAd
import com.yy.bi.videoeditor.utils.InputResourceUtils
import com.yy.bi.videoeditor.widget.VeCornerImageView
import com.yy.bi.videoeditor.widget.VeShadowLayout
import saveme.Save
import java.io.File
import java.util.Collections

/**
 * Open so that subclasses can override refreshImageList and getSelectedImageList.
 */
open class InputMultiImageComponent(context: Context, container: ViewGroup) : BaseInputComponent<ArrayList<UriResource>>(context, container) {

    private var multiRootView: View? = null
    private var titleView: TextView? = null
    private var iconView: ImageView? = null
    private var tipsView: View? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: MultiImageAdapter? = null
    /**
     * Output file of the crop in progress; applyTempCropResult uses the cell only if this file
     * exists.
     */
    private var tempPath: String? = null
    /**
     * Cell index reported by the popup's crop button; the crop action reads it to pick both the
     * slot bean and the source image.
     */
    private var clickedPosition: Int? = null
    /**
     * Item view of the last drop whose lifted shadow is flattened when the move is committed.
     */
    private var selectedView: View? = null
    /**
     * Adapter positions where the current drag started and ended; equal values mean there is
     * nothing to commit or undo, and both return to 0 afterwards.
     */
    private var dragFrom: Int = 0
    private var dragTo: Int = 0
    private val itemSizePx: Int = DimensionUtil.dp2pxInt(64f)

    /**
     * Chosen images in display order, one per cell; the adapter's item count comes from its size.
     */
    @JvmField
    @Save
    var showingImages: ArrayList<UriResource> = ArrayList()

    /**
     * showingImages padded cyclically to the slot count; this is what getSelectedImageList returns
     * and what onInterceptInput checks.
     */
    @JvmField
    @Save
    var selectedImages: ArrayList<UriResource> = ArrayList()
    /**
     * Cell whose popup was opened last; replace and crop results are written at this index, and at
     * -1 those results are ignored.
     */
    private var editPosition: Int = -1

    /**
     * First source position of the current drag, or -1 when no move has happened yet;
     * pendingPosition holds the latest target, and a commit refreshes only when the two differ.
     */
    private var lastMovedPosition: Int = -1
    private var pendingPosition: Int = -1

    /**
     * Action keys passed to onWatchAdsClick and matched again in performAction.
     */
    val chooseType: String =  "chooseImage"
    val replaceType: String =  "replaceImage"
    val cropType: String =  "cropImage"
    val moveType: String =  "moveImage"
    /**
     * Gates each action; ads are reported as needed only once at least one image is selected, so
     * shouldShowAds is false for the first pick.
     */
    private val callback = object : AdsGatedClickHandler() {
        override val inputBean: InputBean? get() = this@InputMultiImageComponent.getInputBean()
        override val context: Context get() = this@InputMultiImageComponent.getFragment()?.requireContext()!!
        override fun shouldShowAds(): Boolean = selectedImages.size != 0
        override fun performAction(type: String) {
            if (type == chooseType) {
                // The reorder tip is hidden as soon as the user acts.
                tipsView?.let {
                    if(it.isVisible){
                        tipsView?.isVisible =false
                    }
                }
                launchImagePicker()
            } else if (type.equals(replaceType)) {
                launchReplacePicker()
            } else if (type.equals(cropType)) {
                clickedPosition?.let {
                    // A missing bean for the clicked index makes the crop do nothing.
                    val bean = this@InputMultiImageComponent.getInputBean().multiPath.getOrNull(it)
                    bean?.let { bean ->
                        val uri = showingImages[it].uri
                        // The file name uses the image's hash and the index, so each cell and
                        // image pair gets its own output path.
                        tempPath = getResAbsolutePath("/tmp_img_abc_ttt_" + uri.hashCode() + "_" + it + ".png")
                        // A mask that is set and readable on disk selects the mask cropper,
                        // otherwise the plain cropper at the slot size; both report back under
                        // secondId.
                        if (isMaskFileReady(bean)) {
                            startMaskCrop(bean.mask, bean.width, bean.height, uri, tempPath)
                        } else {
                            startCropActivity(bean.width, bean.height, uri, tempPath!!)
                        }
                    }
                }
            } else if (type.equals(moveType)) {
                tipsView?.let {
                    if(it.isVisible){
                        tipsView?.isVisible =false
                    }
                }
                // Flattens the shadow that onItemSelected added when the item was lifted.
                val shadowView: VeShadowLayout? = selectedView?.findViewById(R.id.shadow_view)
                if (shadowView != null) {
                    shadowView.dy = 0F
                    shadowView.cornerRadius = 0F
                    shadowView.shadowRadius = 0F
                    shadowView.shadowColor = 0
                    shadowView.setInvalidateShadowOnSizeChanged(true)
                    shadowView.invalidateShadow()
                }
                // showingImages was already reordered during the drag, so this only refreshes and
                // reports. Example: a drag 0→1→2 leaves lastMovedPosition 0 and pendingPosition 2,
                // so both run.
                if (lastMovedPosition != pendingPosition) {
                    adapter?.notifyDataSetChanged()
                    dispatchInputChangeEvent()
                }
                // Clearing the markers lets the next drag record a fresh start in onItemMove.
                lastMovedPosition = -1
                pendingPosition = -1
                dragFrom = 0
                dragTo = 0
            }
        }

        override fun onAdCancelled() {
            // Cancelling the ad puts the dragged item back instead of committing the move.
            onPause()
        }

        // Moves the dragged item back step by step to where the drag started.
        override fun onPause() {
            // Each onItemMove step swaps one neighbour. Example: dragFrom 1, dragTo 3 calls (3,2)
            // then (2,1); dragFrom 3, dragTo 1 calls (1,2) then (2,3). No change event is
            // dispatched for the undo.
            if (dragFrom == dragTo) {
                return
            }
            if (dragTo > dragFrom) {
                for (i in 1..dragTo - dragFrom) {
                    adapter?.onItemMove(dragTo - i + 1, dragTo - i)
                }
            } else {
                for (i in -1 downTo dragTo - dragFrom) {
                    adapter?.onItemMove(dragTo - i - 1, dragTo - i)
                }
            }
            lastMovedPosition = -1
            pendingPosition = -1
            dragFrom = 0
            dragTo = 0
        }

    }

    /**
     * Fields stay null until this runs, and later methods use safe calls, so they do nothing
     * before it.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        multiRootView = inflater.inflate(R.layout.video_editor_3_input_multi_img, container, false)
        titleView = multiRootView?.findViewById(R.id.title_tv)
        iconView = multiRootView?.findViewById(R.id.choose_tv)
        tipsView = multiRootView?.findViewById(R.id.long_press_tips)
        recyclerView = multiRootView?.findViewById(R.id.choose_gridview)
        adapter = MultiImageAdapter()
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        return multiRootView!!
    }

    /**
     * A non-empty list shows the strip and pulls the root's bottom margin up by 10dp, which
     * requires margin layout params on the root; an empty list hides the strip and shows the
     * themed add icon.
     */
    open fun refreshImageList(selectImageList: List<UriResource>) {
        if (selectImageList.isNotEmpty()) {
            iconView?.setImageResource(R.drawable.video_editor_ic_input_right_arrow)
            titleView?.setText(R.string.video_editor_multi_image_title)
            recyclerView?.visibility = View.VISIBLE
            val layoutParams = multiRootView?.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = -com.dralavo.commonutil.util.DimensionUtil.dp2px(10f)
            multiRootView?.layoutParams = layoutParams
        } else {
            iconView?.setImageDrawable(VeServices.getInstance().getThemeDrawable(R.attr.video_editor_input_add_image))
            recyclerView?.visibility = View.GONE
        }
        adapter?.notifyDataSetChanged()
        // Scrolling waits 100ms so the strip has laid out the new items and the last image can
        // come into view.
        recyclerView?.postDelayed(object : Runnable {
            override fun run() {
                recyclerView?.scrollToPosition(showingImages.size - 1)
            }
        }, 100)

        // The tip appears at most once, since the preference flag is set when it is shown, and
        // only for inputs without exactly one slot and with more than one image.
        if (!SpUtil.getBoolean("SHAREDPREF_SHOWED_REORDER_TIPS", false) && getInputBean().multiPath.size != 1) {
            if (showingImages.size > 1) {
                tipsView?.isVisible = true
                SpUtil.putBoolean("SHAREDPREF_SHOWED_REORDER_TIPS", true)
            }
        }

    }

    /**
     * A tap anywhere on the input asks the gate to open the picker.
     */
    override fun initViews() {
        multiRootView?.setOnClickListener {
            callback.onWatchAdsClick(it, chooseType)
        }
    }

    /** A tap on the cell variant: the same gated pick as a tap on the input. */
    protected fun onCellClick() {
        callback.onWatchAdsClick(getRootView(), chooseType)
    }

    /**
     * A single slot aligns the strip to the parent's end with no drag support, which requires
     * RelativeLayout params on the list; several slots attach an ItemTouchHelper that reports
     * drags to the adapter. Defaults are applied last and dispatch no change event.
     */
    override fun onBindInput(bean: InputBean) {
        updateTitle(bean, false)
        if (bean.multiPath.size == 1) {
            val layoutParams = recyclerView?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.topMargin = 0
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = -com.dralavo.commonutil.util.DimensionUtil.dp2px(12f)
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            adapter?.let {
                val mCallback = ItemTouchCallback(it)
                val touchHelper = ItemTouchHelper(mCallback)
                touchHelper.attachToRecyclerView(recyclerView)
            }
        }
        updateView()
        applyDefaultImages()
    }

    override fun updateView() {
        refreshImageList(showingImages)
    }

    open fun getSelectedImageList(): List<UriResource>? = selectedImages

    /**
     * Validation passes when the bean ignores validation or at least one image is chosen;
     * otherwise it fails and, if asked, shows the bean's tips as a toast.
     */
    override fun onInterceptInput(showTips: Boolean): Boolean {
        return if (getInputBean().ignoreValid) {
            true
        } else if (selectedImages.isEmpty()) {
            if (showTips) {
                VeServices.getInstance().getToastService().showToast(getInputBean().tips)
            }
            false
        } else {
            true
        }
    }

    /**
     * Inner so it can read and change the component's lists and drag fields directly.
     */
    inner class MultiImageAdapter : RecyclerView.Adapter<MultiImageViewHolder>(), ItemTouchCallback.OnItemTouchListener {
        private var popupWindow: ImagePopupWindow? = null

        /**
         * A drop back at the start clears the markers without the gate; any other drop is
         * committed or undone through the gate.
         */
        override fun onItemDrop(position: Int, itemView: View) {
            dragTo = position
            if (dragFrom == dragTo) {
                lastMovedPosition = -1
                pendingPosition = -1
                return
            }
            selectedView = itemView
            callback.onWatchAdsClick(itemView, moveType)
        }

        /**
         * Records where the drag started and lifts the item with a shadow.
         */
        override fun onItemSelected(viewHolder: RecyclerView.ViewHolder) {
            dragFrom = viewHolder.adapterPosition
            if (viewHolder is MultiImageViewHolder) {
                viewHolder.shadowView.let {
                    it.dy = com.dralavo.commonutil.util.DimensionUtil.dp2px(4f).toFloat()
                    it.cornerRadius = com.dralavo.commonutil.util.DimensionUtil.dp2px(6f).toFloat()
                    it.shadowRadius = com.dralavo.commonutil.util.DimensionUtil.dp2px(6f).toFloat()
                    it.shadowColor = Int.MIN_VALUE
                    it.setInvalidateShadowOnSizeChanged(true)
                    it.invalidateShadow()
                }
            }
        }

        /**
         * Moves one item by adjacent swaps. Example: fromPos 0, target 2 on [A,B,C] gives [B,C,A].
         */
        override fun onItemMove(fromPos: Int, toPos: Int) {
            var toPosition = toPos
            // When there are fewer images than slots, a target past the last image is pulled back
            // by one. Example: 2 images, 3 slots, toPos 2 becomes 1.
            if (showingImages.size < getInputBean().multiPath.size) {
                if (toPosition >= showingImages.size) {
                    toPosition -= 1
                }
            }
            // Only the first step of a drag sets the start; later steps keep it.
            if (lastMovedPosition == -1) {
                lastMovedPosition = fromPos
            }
            pendingPosition = toPosition
            if (fromPos < toPosition) {
                var index = fromPos
                while (index < toPosition) {
                    Collections.swap(showingImages, index, index + 1)
                    ++index
                }
            } else if (fromPos >= toPosition + 1) {
                var index = fromPos
                while (index >= toPosition + 1) {
                    Collections.swap(showingImages, index, index - 1)
                    --index
                }
            }
            // selectedImages is rebuilt after every step so it follows the order during the drag.
            selectedImages.clear()
            selectedImages.addAll(fillToCount(showingImages, getInputBean().multiPath.size))
            // Uses the clamped target so the animation matches the swapped list.
            notifyItemMoved(fromPos, toPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiImageViewHolder {
            return MultiImageViewHolder(VeServices.getInstance().getLayoutInflater(getContext()).inflate(R.layout.video_editor_3_simple_img_item, parent, false))
        }

        override fun getItemCount(): Int {
            return showingImages.size
        }

        override fun onBindViewHolder(holder: MultiImageViewHolder, position: Int) {
            holder.imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The position is read at click time because the bound position goes stale
                    // after moves; NO_POSITION means the holder is not attached to a current item.
                    val position = holder.adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    tipsView?.let {
                        if(it.isVisible){
                            tipsView?.isVisible =false
                        }
                    }
                    if (position == showingImages.size && showingImages.size < getInputBean().multiPath.size) {
                        launchImagePicker()
                    } else {
                        editPosition = position
                        showImagePopup(holder.itemView, position)
                    }
                }
            })
            // Each bound cell loads its image center-cropped and always shows the edit tip.
            Glide.with(holder.imageView).load(showingImages[position].uri).centerCrop().into(holder.imageView)
            holder.ivEditTip.isVisible = true
        }

        private fun showImagePopup(anchor: View, position: Int) {
            // The popup is created on first use and reused for later cells with the new anchor and
            // position.
            if (popupWindow != null) {
                popupWindow?.show(anchor, position)
            } else {
                val window = ImagePopupWindow(getFragment().context)
                window.setOnClickListener(object : ImagePopupWindow.ClickListener() {
                    override fun onCropClick(obj: Any?) {
                        // The crop button passes the cell position as an Int; any other value is
                        // ignored.
                        if (obj is Int) {
                            clickedPosition = obj
                            clickedPosition?.let {
                                callback.onWatchAdsClick(anchor, cropType)
                            }
                        }
                    }

                    override fun onReplaceClick(obj: Any?) {
                        callback.onWatchAdsClick(anchor, replaceType)
                    }
                })
                window.show(anchor, position)
                popupWindow = window
            }
        }

    }

    /**
     * Only RESULT_OK is processed. firstId carries picker results, secondId a finished crop and
     * 1001 a replacement; the return value says whether the state changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) {
            return false
        }

        var handled = false

        if (requestCode == firstId) {
            val imageResultList = mediaPicker.parseImageResults(requestCode, resultCode, data)
            if (imageResultList != null) {
                handled = applyPickedImages(imageResultList, true)
            }
        } else if (requestCode == secondId) {
            if (resultCode == Activity.RESULT_OK) {
                handled = applyTempCropResult()
            }
        } else if (requestCode == 1001) {
            val imageResultList = mediaPicker.parseImageResults(requestCode, resultCode, data)
            if (imageResultList != null) {
                handled = applyReplacedImage(imageResultList)
            }
        }

        return handled
    }

    private fun launchImagePicker(list: List<UriResource>? = null) {
        val multiPath = getInputBean().multiPath
        // With several slots the picker gets one crop option per slot, using the slot's width and
        // height as aspect and output size and its mask path when set, plus the paths to
        // preselect; with one slot it gets the plain call.
        if (multiPath != null && multiPath.size > 1) {

            val maskOptions = multiPath.mapTo(ArrayList<MediaCropOption>()) { bean ->
                MediaCropOption().also { option ->
                    val cropW = bean.width
                    option.aspectX = cropW
                    option.outputX = cropW

                    val cropH = bean.height
                    option.aspectY = cropH
                    option.outputY = cropH

                    if (!bean.mask.isNullOrEmpty()) {
                        option.maskFilePath = getResAbsolutePath(bean.mask)
                    }
                }
            }

            val pathList: ArrayList<String> = ArrayList()
            // A list passed in (the face-detection retry) is preselected instead of the current
            // images, and only URIs with a path are kept.
            if (list != null) {
                list.filter { it.uri?.path != null }.map { it.uri }.forEach {
                    it.path?.let { it1 -> pathList.add(it1) }
                }
            } else {
                showingImages.filter { it.uri?.path != null }.map { it.uri }.forEach {
                    it.path?.let { it1 -> pathList.add(it1) }
                }
            }

            mediaPicker.startImagePickerForResult(
                getFragment(),
                11,
                this.firstId,
                true,
                getInputBean().minPathCount == getInputBean().multiPath.size,
                1,
                getInputBean().multiPath.size,
                pathList,
                maskOptions,
                faceDetectionFlags
            )

        } else {
            mediaPicker.startImagePickerForResult(
                getFragment(),
                11,
                this.firstId,
                false,
                null,
                false,
                faceDetectionFlags
            )
        }

    }

    /**
     * Request code 1001 sends the result to applyReplacedImage.
     */
    private fun launchReplacePicker() {
        mediaPicker.startImagePickerForResult(
            getFragment(),
            11,
            1001,
            false,
            null,
            false,
            faceDetectionFlags
        )
    }


    /**
     * Holds the cell's image, the shadow that drag changes and the edit tip icon.
     */
    class MultiImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var imageView: VeCornerImageView = itemView.findViewById(R.id.img)
        var shadowView: VeShadowLayout = itemView.findViewById(R.id.shadow_view)
        var ivEditTip: ImageView = itemView.findViewById(R.id.image_edit_tip_iv)
    }

    private fun applyPickedImages(list: List<UriResource>, dispatchEvent: Boolean): Boolean {
        // A list with the same hashCode as the current one counts as unchanged and applies
        // nothing.
        if (showingImages.hashCode() == list.hashCode()) {
            return false
        }

        val faceList = ArrayList<UriResource>()
        // If any slot needing a face has an image without one, nothing is applied, and OK in the
        // dialog reopens the picker with only the images that have faces preselected.
        if (filterFaceImages(getInputBean().multiPath, list, faceList)) {
            showFaceDialog(getContext().getString(R.string.video_editor_select_a_face_photo), getContext().getString(R.string.video_editor_okay), DialogInterface.OnClickListener { _, _ ->
                launchImagePicker(faceList)
            })
            return false
        }

        showingImages.clear()
        showingImages.addAll(list)
        selectedImages.clear()
        // Example: two images for five slots gives selectedImages [A,B,A,B,A].
        selectedImages.addAll(fillToCount(showingImages, getInputBean().multiPath.size))
        updateView()
        if (dispatchEvent) {
            dispatchInputChangeEvent()
        }
        return true
    }

    private fun applyReplacedImage(list: List<UriResource>): Boolean {
        // Needs a tapped cell, at least one image and a non-empty result; only the first result is
        // used.
        if (editPosition < 0 || showingImages.size <= 0 || list.isEmpty()) {
            return false
        }

        showingImages[editPosition] = list[0]
        selectedImages.clear()
        selectedImages.addAll(fillToCount(showingImages, getInputBean().multiPath.size))
        updateView()
        dispatchInputChangeEvent()
        return true
    }

    private fun applyTempCropResult(): Boolean {
        // Fails when no crop was started or the cropper wrote no file.
        if (tempPath.isNullOrEmpty() || !File(tempPath!!).exists()) {
            return false
        }

        val uri = Uri.fromFile(File(tempPath!!))
        if (editPosition < 0 || showingImages.size <= 0) {
            return false
        }

        // The cropped file replaces the image in the cell that was tapped.
        showingImages[editPosition] = UriResource(uri, 10000L)
        selectedImages.clear()
        selectedImages.addAll(fillToCount(showingImages, getInputBean().multiPath.size))
        updateView()
        dispatchInputChangeEvent()
        return true
    }

    private fun showFaceDialog(message: String, confirmText: String, listener: DialogInterface.OnClickListener) {
        val activity = getFragment().activity
        // Skipped when the fragment has no activity, or it is finishing or destroyed, so the
        // dialog is never built on a dead window.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setMessage(message)
        builder.setNegativeButton(R.string.video_editor_cancel, null)
        builder.setPositiveButton(confirmText, listener)
        builder.show()
    }

    private fun applyDefaultImages() {
        // Defaults go through the same face check and padding as picked images but dispatch no
        // event.
        val list = InputResourceUtils.getDefaultResources(getInputBean())
        if (list != null && !list.isEmpty()) {
            applyPickedImages(list, false)
        }

    }

    // Keeps the images with a detected face; returns true if any image that needs a face has none.
    private fun filterFaceImages(multiBeanList: List<InputMultiBean>?, selectImageList: List<UriResource>?, faceList: MutableList<UriResource>): Boolean {
        if (selectImageList.isNullOrEmpty() || multiBeanList.isNullOrEmpty()) {
            return false
        }
        var needWarning = false
        // Slot i is paired with image i: slots past the end of the list are skipped, images past
        // the last slot are never checked, and images in slots without face detection are not
        // added to faceList.
        for (i in 0 until multiBeanList.size) {
            val bean: InputMultiBean = multiBeanList[i]
            if (i >= selectImageList.size) {
                continue
            }

            val uriResource: UriResource = selectImageList[i]
            if (bean.needFaceDetect() && uriResource.uri != null) {
                val uri = uriResource.uri
                if (hasFaceInImage(uri)) {
                    faceList.add(uriResource)
                } else {
                    if (!needWarning) {
                        needWarning = true
                    }
                }
            }
        }
        return needWarning
    }

    /**
     * An image that cannot be decoded counts as having no face; the bitmap is recycled in finally
     * even if detection throws.
     */
    private fun hasFaceInImage(uri: Uri): Boolean {
        var bitmap: Bitmap? = null
        return try {
            // Decoded with bounds of 1080 by 1080.
            bitmap = decodeUri(getContext(), uri, 1080, 1080)
            if (bitmap == null) {
                false
            } else {
                VeServices.getInstance().venus.hasFace(bitmap)
            }
        } finally {
            bitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }
    }

    /**
     * A title with %d gets the slot count filled in. When fromAd is false and the bean needs an
     * ad, the unlock text is shown instead.
     */
    private fun updateTitle(bean: InputBean, fromAd: Boolean) {
        if (fromAd) {
            if (!bean.title.isNullOrEmpty() && bean.title!!.contains("%d")) {
                titleView?.text = String.format(bean.title!!, bean.multiPath.size)
            } else {
                titleView?.text = bean.title
            }
            return
        }

        val shouldWatchAds: Boolean = getInputBean().shouldShowAd()
        if (!bean.title.isNullOrEmpty() && bean.title!!.contains("%d")) {
            titleView?.text = if (!shouldWatchAds) String.format(bean.title!!, bean.multiPath.size) else getString(R.string.watch_ad_unlock)
        } else {
            titleView?.text = if (!shouldWatchAds) bean.title else getString(R.string.watch_ad_unlock)
        }
    }

    /**
     * The aspect rectangle comes from the slot size, and the mask path is resolved to a file URI.
     */
    private fun startMaskCrop(maskPath: String, width: Int, height: Int, uri: Uri, cropPath: String?) {
        val aspectRatio = Rect(0, 0, width, height)
        val maskUri = Uri.fromFile(File(getResAbsolutePath(maskPath)!!))
        VEMaskImageCropperActivity.launch(getFragment(), uri, maskUri, null, aspectRatio, cropPath!!, 0, secondId)
    }

    /**
     * Output is a PNG whose aspect and size match the slot's width and height.
     */
    private fun startCropActivity(cropWidth: Int, cropHeight: Int, uri: Uri, outputPath: String) {
        val option = VEImageCropperActivity.CropOption().apply {
            aspectX = cropWidth
            aspectY = cropHeight
            outputX = cropWidth
            outputY = cropHeight
            outputFormat = VEImageCropperActivity.CropOption.OUTPUT_FORMAT_PNG
        }
        VEImageCropperActivity.start(getFragment(), uri, Uri.fromFile(File(outputPath)), option, secondId)
    }

    // Repeats the list cyclically until it holds count entries.
    private fun <E> fillToCount(list: ArrayList<E>, count: Int): ArrayList<E> {
        // An empty list, or one that already has enough entries, is returned as the same instance
        // without copying or trimming.
        if (list.size <= 0 || list.size >= count) {
            return list
        }

        val expandedList = ArrayList<E>()
        expandedList.addAll(list)

        val originalSize = list.size
        val repeatCount = count - originalSize
        var index = 0

        // Example: [A,B] with count 5 adds A, B, A to give [A,B,A,B,A].
        for (j in 0 until repeatCount) {
            if (index >= originalSize) {
                index = 0
            }
            expandedList.add(list[index++])
        }

        return expandedList
    }

    private fun isMaskFileReady(bean: InputMultiBean): Boolean {
        // A mask counts as ready only when it is set and its resolved file exists and can be read.
        return if (bean.mask.isNullOrEmpty()) {
            false
        } else {
            val maskFile = File(getResAbsolutePath(bean.mask)!!)
            maskFile.exists() && maskFile.canRead()
        }
    }

    companion object

}
