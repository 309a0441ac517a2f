/*
 * Lets the user fill a fixed number of video slots, taken from inputBean.multiPath, and shows the
 * chosen clips as a horizontal thumbnail strip that can be reordered, with an add tile while slots
 * remain free. Choose, replace, crop and reorder requests all go through the AdsGatedClickHandler
 * in callback. Its performAction does the real work for each tag once the gate lets it through.
 * Pickers and croppers are started for a result, and onActivityResult routes each reply by request
 * code into setVideoList or applyCropResult, which rewrite videoList and refresh the strip.
 * itemClickPosition, cropPosition, outputPath and the drag fields carry state from a user action
 * to its later result, so each must be set before the matching picker or cropper is launched.
 */
package com.ai.material.videoeditor3.ui.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.callback.AdsGatedClickHandler
import com.ai.material.videoeditor3.ui.component.bean.VideoData
import com.ai.material.videoeditor3.ui.cropper.VEImageCropperActivity
import com.ai.material.videoeditor3.widget.ImagePopupWindow
import com.ai.material.videoeditor3.widget.ItemTouchCallback
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dralavo.commonutil.util.DimensionUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.MediaCropOption
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.InputMultiBean
import com.yy.bi.videoeditor.utils.InputResourceUtils
import com.yy.bi.videoeditor.utils.shouldShowAd
import com.yy.bi.videoeditor.widget.VeCornerImageView
import saveme.Save
import java.io.File
import java.util.Collections
import java.util.Locale

/**
 * 输入项：视频多片段
 */
open class InputMultiVideoComponent(
    context: Context,
    container: ViewGroup
) : BaseInputComponent<ArrayList<VideoData>>(context, container) {

    /**
     * Root of the inflated layout; a tap anywhere on it starts a gated choose action (see
     * initViews).
     */
    private var multiRootView: View? = null

    private var tv_title: TextView? = null
    /**
     * Placeholder shown in place of the list while videoList is empty; showVideos switches between
     * the two.
     */
    private var tv_choose: ImageView? = null
    private var choose_gridview: RecyclerView? = null
    private var adapter: InputMultiVideoAdapter? = null

    /**
     * Destination file of the crop in flight. onActivityResult reads this file when the cropper's
     * reply cannot be parsed.
     */
    private var outputPath: String? = null
    private var maxLength: Int = 0
    private var selectMax: Int = 0 //最大选中个数
    /**
     * Set from the popup's crop click and read by the TAG_CROP branch, where it indexes both
     * inputBean.multiPath and videoList.
     */
    private var cropPosition: Int = 0//裁剪位置
    private val thumbSize = DimensionUtil.dipToPixel(64.0f)
    /**
     * Posts the delayed scroll in showVideos onto the main thread.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private var dragView: View? = null
    /**
     * Adapter positions at drag start and at drop. When they differ, onPause replays the moves in
     * reverse to undo a drag whose gated action did not complete.
     */
    private var dragFrom = 0
    private var dragTo = 0


    /**
     * Tags passed to callback.onWatchAdsClick and matched in performAction to pick the action.
     */
    val TAG_CHOOSE = "chooseVideo"
    val TAG_REPLACE = "replaceVideo"
    val TAG_CROP = "cropVideo"
    val TAG_MOVE = "moveVideo"

    @Save
    @JvmField
    var videoList: ArrayList<VideoData> = arrayListOf()

    /**
     * Index of the last tapped thumbnail. Replace and crop results are written back to this slot,
     * and it stays -1 until an item is tapped.
     */
    private var itemClickPosition = -1

    private val callback = object : AdsGatedClickHandler() {

        // Runs the action behind a tag once the handler allows it.
        override fun performAction(tag: String) {
            if (tag == TAG_CHOOSE) {
                // Sets the plain multi-video title before opening the picker, replacing any unlock
                // prompt.
                updateTitle(true)
                startMediaPicker()
            } else if (tag == TAG_REPLACE) {
                startReplacePicker()
            } else if (tag == TAG_CROP) {
                val position = cropPosition
                val input = inputBean.multiPath[position]
                val path = videoList[position].filepath

                // A slot's own width, height or max length wins, and a 0 falls back to the
                // bean-wide value. For example, slot width 0 with bean width 720 gives 720.
                val outputX = if (input.width != 0) input.width else inputBean.width
                val outputY = if (input.height != 0) input.height else inputBean.height
                val maxLength = input.maxLength.takeIf { it != 0 } ?: inputBean.maxLength

                // The output name carries both request ids and the slot index, so each slot crops
                // into its own file. MP4 sources go to the video cropper; anything else goes to
                // the image cropper as PNG.
                if (path.isMp4()) {
                    outputPath = getResAbsolutePath("imvc_vid_wtp_${firstId}_${secondId}_$position.mp4")

                    cropVideo(outputX, outputY, maxLength.toLong(), path, outputPath)
                } else {
                    outputPath = getResAbsolutePath("imvc_img_wtp_${firstId}_${secondId}_$position.png")

                    cropImage(outputX, outputY, path, outputPath)
                }
            } else if (tag == TAG_MOVE) {
                // onItemMove has already reordered videoList during the drag, so only a net change
                // refreshes the list and raises an input change event. The drag state is then
                // cleared for the next drag.
                if (mMoveFromPos != mMoveToPos) {
                    adapter?.notifyDataSetChanged()
                    dispatchInputChangeEvent()
                }
                mMoveFromPos = -1
                mMoveToPos = -1
                dragFrom = 0
                dragTo = 0
            }
        }

        override val inputBean: InputBean
            get() = this@InputMultiVideoComponent.inputBean

        // Resolved from the hosting fragment on each read.
        override val context: Context
            get() = fragment?.requireContext()!!

        override fun shouldShowAds(): Boolean {
            // Reports that ads apply only while videoList has at least one entry.
            return videoList.isNotEmpty()
        }


        override fun onPause() {
            // Nothing to undo when the drop landed where the drag began.
            if (dragFrom == dragTo) return

            // 将拖动过的条目逐个移回原位
            if (dragTo > dragFrom) {
                (1..dragTo - dragFrom).forEach {
                    // Each call moves the item one step back through onItemMove, which also swaps
                    // videoList. dragFrom 0 and dragTo 2 give onItemMove(2, 1) then onItemMove(1,
                    // 0); dragFrom 3 and dragTo 1 give onItemMove(1, 2) then onItemMove(2, 3).
                    adapter?.onItemMove(dragTo - it + 1, dragTo - it)
                }
            } else {
                (-1 downTo dragTo - dragFrom).forEach {
                    adapter?.onItemMove(dragTo - it - 1, dragTo - it)
                }
            }

            // Clears drag state so the next drag and the TAG_MOVE branch start again from 0 and
            // -1.
            dragFrom = 0
            dragTo = 0
            mMoveFromPos = -1
            mMoveToPos = -1
        }

        override fun onAdCancelled() {
            // A cancelled ad is treated like a pause, so a pending drag is rolled back.
            onPause()
        }
    }


    private fun startReplacePicker() {
        // Replace picks a single MP4 for the tapped slot, limited by that slot's own maxLength.
        // The reply comes back under request code 1009 and is handled by applyImageResult.
        val maxLength = inputBean.multiPath[itemClickPosition].maxLength
        // 1009：替换单个资源的请求码
        mediaPicker.startMediaPickerForResult(
            fragment, maxLength, arrayOf("mp4"), 3,
            1009, false
        )

    }

    fun startMediaPicker() {
        val multiPath = inputBean.multiPath

        // With more than one slot, the picker gets one crop option per slot plus the current file
        // paths. With zero or one slot, it opens the plain picker with the bean-wide maxLength.
        if (multiPath != null && multiPath.size > 1) {
            val maskList = arrayListOf<MediaCropOption>()

            multiPath.forEach {
                val maskInfo = MediaCropOption()
                // Each option falls back to bean-wide values where the slot holds 0, and carries
                // the slot's mask file when one is set.
                maskInfo.aspectX = if (it.width != 0) it.width else inputBean.width
                maskInfo.aspectY = if (it.height != 0) it.height else inputBean.height

                maskInfo.outputX = if (it.width != 0) it.width else inputBean.width
                maskInfo.outputY = if (it.height != 0) it.height else inputBean.height

                maskInfo.maxLength = if (it.maxLength != 0) it.maxLength else inputBean.maxLength
                maskInfo.aspectRatioType = it.aspectRatioType

                if (!it.mask.isNullOrEmpty()) {
                    maskInfo.maskFilePath = getResAbsolutePath(it.mask)
                }

                maskList.add(maskInfo)
            }


            val videoPathList = arrayListOf<String>()
            videoList.forEach {
                videoPathList.add(it.filepath)
            }


            // Uses the maxLength field set in onBindInput and selectMax. The flag is true when
            // every slot is required, e.g. minPathCount 3 with 3 slots. Replies arrive under
            // firstId.
            mediaPicker.startMediaPickerForResult(
                fragment, maxLength, selectMax, arrayOf("mp4"), 3, firstId,
                true, inputBean.minPathCount == inputBean.multiPath.size,
                inputBean.minPathCount, inputBean.multiPath.size, videoPathList, maskList
            )
        } else {
            mediaPicker.startMediaPickerForResult(
                fragment, inputBean.maxLength, arrayOf("mp4"), 3, firstId, false
            )
        }

    }

    private fun cropImage(outputX: Int, outputY: Int, sourcePath: String, destPath: String?) {
        // A missing destination stops the crop with a toast.
        if (destPath.isNullOrEmpty()) {
            VeServices.getInstance().getToastService().showToast("dstPath param error.")
            return
        }

        // Deletes any earlier output first, so the exists check in onActivityResult only sees a
        // file this crop wrote.
        val outputFile = File(destPath).takeIf { it.exists() }
        outputFile?.delete()


        // Aspect and output size are both the slot's target size, so the crop frame matches the
        // final PNG.
        val cropOption = VEImageCropperActivity.CropOption().apply {
            aspectX = outputX
            aspectY = outputY

            this.outputX = outputX
            this.outputY = outputY

            outputFormat = VEImageCropperActivity.CropOption.OUTPUT_FORMAT_PNG
        }

        // The result returns under secondId.
        VEImageCropperActivity.start(
            fragment,
            Uri.fromFile(File(sourcePath)),
            Uri.fromFile(File(destPath)), cropOption, secondId
        )
    }

    private fun cropVideo(outputX: Int, outputY: Int, maxLength: Long, sourcePath: String, destPath: String?) {
        if (destPath.isNullOrEmpty()) {
            VeServices.getInstance().getToastService().showToast("dstPath param error.")
            return
        }

        val outputFile = File(destPath).takeIf { it.exists() }
        outputFile?.delete()

        // Passes maxLength for two of the arguments, plus the bean's aspect ratio type; the result
        // returns under secondId.
        mediaPicker.startVideoCropperForResult(
            fragment, sourcePath, destPath, maxLength, maxLength, outputX, outputY, 0, inputBean.aspectRatioType,
            secondId
        )
    }


    /**
     * 是否是mp4
     */
    private fun String?.isMp4(): Boolean {
        // Case-insensitive suffix check with a fixed locale: "CLIP.MP4" gives true and null gives
        // false.
        return this != null && lowercase(Locale.US).endsWith(".mp4")
    }

    /**
     * Sends the replacement picked for itemClickPosition straight into the cropper for that slot,
     * with the same size fallbacks and output names as the TAG_CROP branch. The crop result then
     * replaces the slot through applyCropResult.
     */
    private fun applyImageResult(info: UriResource) {
        val uri = info.uri
        val path = uri.path
        // Without a file path the replacement is dropped with a toast.
        if (path == null) {
            VeServices.getInstance().getToastService().showToast("filepath invalid.")
            return
        }

        val position = itemClickPosition
        val input = inputBean.multiPath[position]

        val outputX = if (input.width != 0) input.width else inputBean.width
        val outputY = if (input.height != 0) input.height else inputBean.height
        val maxLength = input.maxLength.takeIf { it != 0 } ?: inputBean.maxLength

        if (path.isMp4()) {
            outputPath = getResAbsolutePath("imvc_vid_wtp_${firstId}_${secondId}_$position.mp4")

            cropVideo(outputX, outputY, maxLength.toLong(), path, outputPath)
        } else {
            outputPath = getResAbsolutePath("imvc_img_wtp_${firstId}_${secondId}_$position.png")

            cropImage(outputX, outputY, path, outputPath)
        }
    }


    /**
     * Writes a finished crop into the slot at itemClickPosition and raises an input change event;
     * a null result only shows a toast.
     */
    private fun applyCropResult(result: VideoData?) {
        if (result == null) {
            VeServices.getInstance().getToastService().showToast("crop result invalid.")
            return
        }

        videoList[itemClickPosition] = result
        updateView()

        dispatchInputChangeEvent()
    }


    /**
     * Replaces the whole list with the picked resources, which map to slots by index. fromEvent is
     * true for user picks, which raise an input change event, and false for defaults.
     */
    fun setVideoList(list: List<UriResource>, fromEvent: Boolean) {
        if (list.isEmpty()) {
            return
        }

        // The new list is built in full before the old one is cleared, so a bad entry leaves
        // videoList as it was.
        val videoList = try {
            buildVideoList(list)
        } catch (e: Exception) {
            VeServices.getInstance().getToastService().showToast("VideoList contains error.")
            return
        }

        this.videoList.clear()
        this.videoList.addAll(videoList)
        updateView()

        if (fromEvent) {
            dispatchInputChangeEvent()
        }
    }

    /**
     * Returns null when the path is empty, the file is missing or there is no slot. Size and
     * maxLength come from the slot rather than the file, and endTimeMs starts at 0.
     */
    private fun buildVideoData(path: String?, input: InputMultiBean?): VideoData? {
        if (path.isNullOrEmpty() || !File(path).exists() || input == null) {
            return null
        }

        return if (path.isMp4()) {
            VideoData(
                filepath = path, isVideo = true,
                srcWidth = input.width, srcHeight = input.height,
                endTimeMs = 0L, maxLength = input.maxLength.toLong()
            )
        } else {
            VideoData(
                filepath = path, isVideo = false,
                srcWidth = input.width, srcHeight = input.height,
                endTimeMs = 0L, maxLength = input.maxLength.toLong()
            )
        }
    }

    private fun buildVideoList(list: List<UriResource>): List<VideoData> {
        val result = arrayListOf<VideoData>()

        val multiPath = inputBean.multiPath
        list.forEachIndexed { index, info ->
            val item = buildVideoData(info.uri?.path, multiPath[index])!!
            result.add(item)
        }

        return result
    }


    open fun getVideoDataList(): List<VideoData> {
        return videoList
    }


    /**
     * When no ad is pending, a %d in the title becomes the slot count, so a title with %d and 4
     * slots shows 4; otherwise the unlock prompt is shown.
     */
    open fun updateHeader(bean: InputBean) {
        val disable = inputBean.shouldShowAd()
        if (!disable) {
            if (bean.title.contains("%d")) {
                tv_title?.text = String.format(bean.title, bean.multiPath.size)
            } else {
                tv_title?.text = bean.title
            }
        } else {
            tv_title?.text = getString(R.string.watch_ad_unlock)
        }

        // A single slot pins the list to the parent's end with wrap width and a -12dp right
        // margin, and gets no drag. Several slots attach an ItemTouchHelper that drives
        // onItemSelected, onItemMove and onItemDrop.
        if (bean.multiPath.size == 1) {
            val params = choose_gridview?.layoutParams as RelativeLayout.LayoutParams
            params.topMargin = 0
            params.leftMargin = 0
            params.rightMargin = -DimensionUtil.dpToPixel(12.0f)
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            adapter?.let {
                ItemTouchHelper(ItemTouchCallback(it)).attachToRecyclerView(choose_gridview)
            }
        }
    }

    /**
     * Only multi-slot inputs change the title here. unlocked forces the plain title; otherwise the
     * ad check chooses between the plain title and the unlock prompt.
     */
    private fun updateTitle(unlocked: Boolean) {
        if (inputBean.multiPath.size > 1) {
            if (unlocked) {
                tv_title?.text = getString(R.string.video_editor_multi_video_title)
                return
            }

            val title = if (!inputBean.shouldShowAd())
                getString(R.string.video_editor_multi_video_title)
            else getString(R.string.watch_ad_unlock)
            tv_title?.text = title
        }
    }

    /**
     * 加载默认值
     */
    private fun loadInitialVideos() {
        // Defaults are applied without an input change event.
        val initParams = InputResourceUtils.getDefaultResources(inputBean)
        if (!initParams.isNullOrEmpty()) {
            setVideoList(initParams, false)
        }
    }

    /***************************************************************************************
     * override function
     *
     *
     ***************************************************************************************/

    override fun onInterceptInput(showTips: Boolean): Boolean {
        // ignoreValid accepts the input as it is. Otherwise at least one clip is needed, and
        // showTips adds a toast with the bean's tips.
        if (inputBean.ignoreValid) {
            return true
        }

        return if (videoList.isEmpty()) {
            if (showTips) {
                VeServices.getInstance().getToastService().showToast(inputBean.tips)
            }
            false
        } else {
            true
        }
    }

    override fun onBindInput(bean: InputBean) {
        // Runs after createView, since updateHeader attaches the drag helper to the adapter.
        // maxLength is stored before the defaults load so later pickers can use it.
        updateHeader(bean)
        maxLength = bean.maxLength
        updateView()

        loadInitialVideos()
    }

    override fun initViews() {
        // Any tap on the root goes through the ad gate before the picker opens.
        multiRootView?.setOnClickListener {
            callback.onWatchAdsClick(it, TAG_CHOOSE)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = inflater.inflate(R.layout.video_editor_3_input_multi_video, container, false)
        this.multiRootView = rootView

        tv_title = rootView.findViewById(R.id.title_tv)
        tv_choose = rootView.findViewById(R.id.choose_tv)
        choose_gridview = rootView.findViewById(R.id.choose_gridview)

        // The strip is a horizontal list whose adapter reads videoList directly.
        adapter = InputMultiVideoAdapter()
        choose_gridview?.adapter = adapter
        val mLinearLayoutManager = LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
        choose_gridview?.setLayoutManager(mLinearLayoutManager)
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Routes by request code: firstId carries multi-pick results, secondId carries crop
        // results and 1009 carries a single replacement. Returns false for any other code so it
        // can be handled elsewhere.
        if (requestCode == firstId) {
            val resultList = mediaPicker.parseImageResults(requestCode, resultCode, data)
            if (!resultList.isNullOrEmpty()) {
                setVideoList(resultList, true)
            }
        } else if (requestCode == secondId) {
            // The video cropper's parsed result comes first. Otherwise, a RESULT_OK reply with an
            // existing output file, as the image cropper leaves, is turned into VideoData for the
            // clicked slot.
            val cropResult = mediaPicker.parseVideoCropResult(requestCode, resultCode, data)
            if (cropResult != null) {
                applyCropResult(VideoData.fromCropResult(cropResult))
            } else if (resultCode == Activity.RESULT_OK && !outputPath.isNullOrEmpty() && File(outputPath!!).exists()) {
                applyCropResult(buildVideoData(outputPath, inputBean.multiPath.getOrNull(itemClickPosition)))
            }
        } else if (requestCode == 1009) {
            val resultList = mediaPicker.parseImageResults(requestCode, resultCode, data)
            if (resultList != null) {
                // Only the first picked resource is used as the replacement.
                resultList.firstOrNull()?.let {
                    applyImageResult(it)
                }
            }
        } else {
            return false
        }

        return true
    }

    override fun updateView() {
        showVideos(videoList)
    }

    open fun showVideos(videoList: ArrayList<VideoData>) {
        // Either the choose placeholder or the list is shown, depending on whether any clip
        // exists.
        if (videoList.isNotEmpty()) {
            tv_choose?.visibility = View.GONE
            choose_gridview?.visibility = View.VISIBLE
        } else {
            tv_choose?.visibility = View.VISIBLE
            choose_gridview?.visibility = View.GONE
        }

        adapter?.notifyDataSetChanged()
        // Delayed by 100 ms so the scroll runs after the list has been laid out. The list
        // scrolls to its last item.
        mainHandler.postDelayed(Runnable {
            adapter?.let { choose_gridview?.scrollToPosition(it.itemCount - 1) }
        }, 100L)
    }

    private var mMoveFromPos = -1
    private var mMoveToPos = -1

    inner class InputMultiVideoAdapter :
        RecyclerView.Adapter<MultiResourceViewHolder>(), ItemTouchCallback.OnItemTouchListener {

        private var popupWindow: ImagePopupWindow? = null

        override fun getItemCount(): Int {
            //控制添加加号
            return if (videoList.size < inputBean.multiPath.size)
                videoList.size + 1
            else videoList.size
        }

        override fun onBindViewHolder(holder: MultiResourceViewHolder, position: Int) {
            // The listener reads the holder's current position on click. Only the add tile at the
            // end opens the picker, and only while free slots remain.
            holder.imageView.setOnClickListener {
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (position == videoList.size && videoList.size < inputBean.multiPath.size) {
                    //点击添加
                    startMediaPicker()
                } else {
                    itemClickPosition = position
                    showPopup(holder.itemView, position)
                }
            }


            if (position == videoList.size) { //最后一个位置是 添加
                //显示+号
                if (inputBean.multiPath.size == videoList.size) {
                    holder.imageView.background = null //清空背景
                    holder.imageView.setImageDrawable(null)
                } else {
                    holder.imageView.setBackgroundResource(R.drawable.video_editor_img_add_normal)
                    holder.imageView.setImageResource(R.drawable.video_editor_ic_choose_img_add)
                    holder.ivEditTip.visibility = View.GONE
                }

            } else {
                // Real clips load their file through Glide and show the edit marker.
                Glide.with(holder.imageView)
                    .load(File(videoList[position].filepath))
                    .centerCrop()
                    .into(holder.imageView)

                holder.ivEditTip.visibility = View.VISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiResourceViewHolder {
            return MultiResourceViewHolder(
                VeServices.getInstance().getLayoutInflater(getContext())
                    .inflate(R.layout.video_editor_3_simple_img_item, parent, false)
            )
        }

        /**
         * Called repeatedly while dragging; each call moves one item in videoList by adjacent
         * swaps and tells the list. A target on the add tile is pulled back one, so 3 clips in 5
         * slots with toPos 3 give now 2. mMoveFromPos keeps the drag's first start and mMoveToPos
         * its latest target.
         */
        override fun onItemMove(fromPos: Int, toPos: Int) {
            var now = toPos

            if (videoList.size < inputBean.multiPath.size) {
                if (toPos >= videoList.size) {
                    //说明move到了加号位置
                    now -= 1
                }
            }

            if (mMoveFromPos == -1) {
                mMoveFromPos = fromPos
            }

            mMoveToPos = now

            if (fromPos < now) {
                //代表向后移动的
                for (i in fromPos until now) {
                    // Swapping neighbours shifts the items in between: fromPos 0 to now 2 turns
                    // A,B,C into B,C,A.
                    Collections.swap(videoList, i, i + 1)
                }
            } else if (fromPos > now) {
                //代表向前移动的
                for (i in fromPos downTo now + 1) {
                    Collections.swap(videoList, i, i - 1)
                }
            }
            notifyItemMoved(fromPos, now)
        }


        /**
         * dragFrom is set from the adapter position in onItemSelected. If the two positions match,
         * nothing moved and the gated action is skipped.
         */
        override fun onItemDrop(position: Int, view: View) {
            dragTo = position
            if (dragFrom == dragTo) {
                mMoveFromPos = -1
                mMoveToPos = -1
                return
            }
            // The view is kept and the drop goes through the gate. performAction then commits it,
            // while a pause or a cancel rolls it back.
            dragView = view
            callback.onWatchAdsClick(view, TAG_MOVE)
        }

        override fun onItemSelected(viewHolder: RecyclerView.ViewHolder) {
            // Start position of a drag, compared with dragTo on drop.
            dragFrom = viewHolder.adapterPosition
        }

        /**
         * One popup is created on the first tap and reused for later taps.
         */
        private fun showPopup(view: View, position: Int) {
            if (popupWindow != null) {
                popupWindow?.show(view, position)
            } else {
                popupWindow = ImagePopupWindow(fragment.context)

                popupWindow?.setOnClickListener(object : ImagePopupWindow.ClickListener() {
                    override fun onReplaceClick(data: Any?) {
                        callback.onWatchAdsClick(view, TAG_REPLACE)
                    }

                    override fun onCropClick(data: Any?) {
                        // Crop goes ahead only when the popup's data is an Int slot position,
                        // which becomes cropPosition.
                        if (data is Int) {
                            cropPosition = data
                            callback.onWatchAdsClick(view, TAG_CROP)
                        }
                    }
                })
                popupWindow?.show(view, position)
            }
        }

    }

    /**
     * Holds the thumbnail and the edit marker shown over real clips.
     */
    inner class MultiResourceViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var imageView: VeCornerImageView = itemView.findViewById(R.id.img)
        var ivEditTip: ImageView = itemView.findViewById(R.id.image_edit_tip_iv)
    }
}
