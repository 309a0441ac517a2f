/*
 * Lets a form entry be filled by recording one or several videos in EffectRecordActivity, then
 * shows what was recorded. bindData fills the video and first-frame path lists, either from saved
 * data or with one empty string per camera entry. bindListeners wires the views and, when there is
 * more than one camera entry, a horizontal list of first frames. Taps request camera, audio and
 * storage permissions, then launch the recorder either for a full recording or for one slot.
 * onPickResult merges the returned data into those lists and the saved selection, and validate
 * treats any empty path as unfinished.
 */
package com.yy.bi.videoeditor.component

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dralavo.commonutil.util.SpUtil
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.record.EffectRecordActivity
import com.yy.bi.videoeditor.record.EffectRecordData
import com.yy.bi.videoeditor.util.PermissionDeniedDialog
import com.yy.bi.videoeditor.util.VePermissionUtils
import com.yy.bi.videoeditor.widget.RecordPopWindow
import com.yy.bi.videoeditor.widget.TipsPopupWindow

class InputOpenCameraComponent(
        context: Context,
        container: ViewGroup,
        posInFormList: Int
) : BaseInputComponent<EffectRecordData>(context, container, posInFormList) {

    /**
     * Inflated in inflateView; the view fields below stay null until bindListeners looks them up.
     */
    private var rootView: View? = null
    private var choseView: ImageView? = null
    private var titleTv: TextView? = null
    /**
     * Inflated only when there is more than one camera entry; otherwise it stays uninflated.
     */
    private var multiCameraStub: ViewStub? = null
    private var multiCameraContainer: View? = null
    private var multiCameraRecycler: RecyclerView? = null
    /**
     * Non-null only in the multi-camera layout. onPickResult uses it to choose between refreshing
     * the list and refreshing the single preview.
     */
    private var cameraAdapter: CameraAdapter? = null
    private var takeVideoReplaceText: TextView? = null
    /**
     * One entry per camera slot; an empty string marks a slot with nothing recorded yet.
     */
    private val videoList = arrayListOf<String>()
    /**
     * Runs parallel to videoList and holds first-frame image paths; CameraAdapter uses this same
     * list as its data.
     */
    private val firstFrameList = arrayListOf<String>()

    /**
     * Returns the live list, not a copy, so callers see later refills.
     */
    val videoPaths: ArrayList<String>
        get() = videoList

    /**
     * Handles results only for this component's request codes. A crop-code result or a non-OK pick
     * passes the code check and still returns false.
     */
    override fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != pickRequestCode && requestCode != cropRequestCode) {
            return false
        }
        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {

            // A replaceIndex other than NO_REPLACE_INDEX means only one slot was re-recorded, and
            // the result holds just that slot.
            var eData = data?.extras?.getSerializable("recode_data") as EffectRecordData
            if (eData.replaceIndex != NO_REPLACE_INDEX){
                // 若为多风格替换，需要特殊处理
                val selectData = inputBean.selectData as EffectRecordData
                // Each list is patched only if the saved data already has an entry at this index.
                // Example: saved videoList [a, b, c], result videoList [x] and replaceIndex 2 give
                // [a, b, x]; with replaceIndex 5 the list is left unchanged.
                val replaceIndex = eData.replaceIndex
                if (selectData.durationList?.getOrNull(replaceIndex) != null) {
                    // The duration comes from the first result entry, while the path lists take
                    // the last. A missing value becomes 0 or an empty string.
                    selectData.durationList?.set(replaceIndex, eData.durationList?.firstOrNull() ?: 0F)
                }

                // 替换 shadow 地址
                if (selectData.shadowList?.getOrNull(replaceIndex) != null) {
                    selectData.shadowList?.set(replaceIndex, eData.shadowList?.lastOrNull() ?: "")
                }

                // 替换 video 地址
                if (selectData.videoList?.getOrNull(replaceIndex) != null) {
                    selectData.videoList?.set(replaceIndex, eData.videoList?.lastOrNull() ?: "")
                }

                // 替换 firstFrame 地址
                if (selectData.firstFrameList?.getOrNull(replaceIndex) != null) {
                    selectData.firstFrameList?.set(replaceIndex, eData.firstFrameList?.lastOrNull() ?: "")
                }

                // 返回替换后的完整数据
                eData = selectData
            }

            // The lists are refilled in place rather than reassigned because CameraAdapter holds
            // the firstFrameList instance and videoPaths exposes videoList.
            videoList.clear()
            eData.videoList?.let {
                videoList.addAll(it)
            }


            firstFrameList.clear()
            eData.firstFrameList?.let {
                firstFrameList.addAll(it)
            }

            // Whether the adapter exists, not the data, decides the layout, so a single-camera
            // input always refreshes the preview image.
            if (cameraAdapter != null) {
                // 多视频页面
                titleTv?.visibility = View.GONE
                choseView?.visibility = View.GONE
                multiCameraContainer?.visibility = View.VISIBLE
                // This works because the adapter's data list is firstFrameList itself, just
                // refilled above.
                cameraAdapter?.notifyDataSetChanged()
                // 替换提示只展示一次
                val hasShow = SpUtil.getBoolean(TAKE_VIDEO_REPLACE_TIPS, false)
                multiCameraContainer?.let {
                    if (!hasShow){
                        TipsPopupWindow(fragment.requireContext()).show(it, appContext.getString(R.string.video_editor_shooting_photo_replace_tips))
                        SpUtil.putBoolean(TAKE_VIDEO_REPLACE_TIPS, true)
                    }
                }
            } else {
                // 单风格下兼容原风格
                choseView?.let {
                    // The single-camera layout shows only the first slot's frame.
                    Glide.with(fragment)
                            .load(eData.firstFrameList?.getOrNull(0))
                            .centerCrop()
                            .into(it)
                }
            }
            updateSelectData(eData)
            notifyInputChanged()

            return true
        }
        return false
    }

    override fun getView(): View? {
        return rootView
    }

    /**
     * Lists are refilled from the saved selection; a saved null list leaves that list as it was.
     * With no selection, one empty placeholder is appended per camera entry. For example, three
     * entries give three empty strings, which validate then rejects.
     */
    override fun bindData(bean: InputBean) {
        titleTv?.text = bean.title

        if (bean.selectData != null) {
            // 展示视频状态
            val savedFirstFrames = (bean.selectData as EffectRecordData).firstFrameList
            if (savedFirstFrames != null) {
                firstFrameList.clear()
                firstFrameList.addAll(savedFirstFrames)
            }

            val savedVideos = (bean.selectData as EffectRecordData).videoList
            if (savedVideos != null) {
                videoList.clear()
                videoList.addAll(savedVideos)
            }
        } else if (bean.multiCameraInfo != null) {
            // 展示空白状态
            for (camereInfo in bean.multiCameraInfo) {
                videoList.add("")
                firstFrameList.add("")
            }
        }
    }

    /**
     * Fails when any slot is still empty, unless the bean ignores validation. An empty videoList
     * passes, since any finds nothing.
     */
    override fun validate(showTips: Boolean): Boolean {
        var validate = true
        if (videoList.any { it == "" } && !inputBean.ignoreValid) {
            validate = false

            // 是否弹出提示
            if (inputBean != null && showTips) {
                VeServices.getInstance().getToastService().showToast(inputBean.tips)
            }
        }
        return validate
    }

    override fun inflateView(layoutInflater: LayoutInflater, container: ViewGroup) {
        rootView = layoutInflater.inflate(R.layout.video_editor_input_open_camera, container, false)
        // The stub is kept so bindListeners can inflate it later when needed.
        multiCameraStub = rootView?.findViewById(R.id.multi_camera_layout)
    }

    /**
     * Reads inputBean, so the bean must already be set. The first-frame preview appears here only
     * if the lists were filled before this runs.
     */
    override fun bindListeners(context: Context) {
        super.bindListeners(context)

        titleTv = rootView?.findViewById(R.id.title_tv)

        // A title containing "%d" is filled with the number of camera entries.
        if (inputBean.title.contains("%d")) {
            titleTv?.let {
                // Example: the title "Record %d clips" with three camera entries gives "Record 3
                // clips".
                it.text = String.format(inputBean.title, inputBean.multiCameraInfo.size)
            }
        } else {
            titleTv?.text = inputBean.title
        }

        choseView = rootView?.findViewById(R.id.choose_tv)
        // Both the image and the title start the same record-or-replace flow.
        choseView?.setOnClickListener(clickListener)

        titleTv?.setOnClickListener(clickListener)

        choseView?.let {
            if (firstFrameList.isNotEmpty() && firstFrameList.first().isNotEmpty()) {
                Glide.with(fragment.requireContext())
                        .load(firstFrameList[0])
                        .centerCrop()
                        .into(it)
            }
        }

        // One camera entry, or none, keeps the single-image layout and leaves cameraAdapter null.
        if ((inputBean.multiCameraInfo?.size ?: 0) > 1) {
            // 表明视频数量大于1才展示
            // 多视频拍摄
            multiCameraContainer = multiCameraStub?.inflate()
            takeVideoReplaceText = multiCameraContainer?.findViewById(R.id.take_video_replace_text)
            // The replace text follows the same "%d" title rule as the main title.
            if (inputBean.title.contains("%d")) {
                takeVideoReplaceText?.let {
                    it.text = String.format(inputBean.title, inputBean.multiCameraInfo.size)
                }
            } else {
                takeVideoReplaceText?.let {
                    it.text = inputBean.title
                }
            }
            multiCameraRecycler = multiCameraContainer?.findViewById(R.id.multi_camera_recyclerview)

            multiCameraRecycler?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(fragment.context, LinearLayoutManager.HORIZONTAL, false)
                // Passing firstFrameList itself means later in-place refills show up after
                // notifyDataSetChanged.
                cameraAdapter = CameraAdapter(fragment.context, firstFrameList).apply {
                    setOnItemClickListener(RecordItemClickListener(recyclerView))
                }
                recyclerView.adapter = cameraAdapter
            }
            // Hidden until there is a recording; it is shown below when a selection exists, or in
            // onPickResult.
            multiCameraContainer?.visibility = View.GONE
        }

        if (inputBean.selectData != null && inputBean.selectData is EffectRecordData) {
            // A null camera list counts as one entry here, so only real multi-camera inputs switch
            // layout.
            if ((inputBean.multiCameraInfo?.size ?: 1) > 1) {
                multiCameraContainer?.visibility = View.VISIBLE
                titleTv?.visibility = View.GONE
                choseView?.visibility = View.GONE
            }
        }
    }

    fun onAttach(context: Context) {
    }

    /**
     * 第一个视频已录制时只重录第一个，否则完整录制
     */
    private val clickListener = View.OnClickListener {
        // An empty list counts as unrecorded here, so it starts a full recording.
        if (!videoList.getOrNull(0).isNullOrEmpty()) {
            // Slot 0 is re-recorded on its own instead of recording all slots again.
            startRecordFrom(0)
        } else {
            startRecordFrom(NO_REPLACE_INDEX)
        }
    }
    /**
     * The permission callback carries replaceIndex, so the same choice reaches the launch once
     * permission is granted.
     */
    private fun startRecordFrom(replaceIndex: Int) {
            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            VePermissionUtils.permission(true, *permissions)
                    .callback(PermissionRequestCallback(permissions, this@InputOpenCameraComponent, replaceIndex))
                    .request()
    }
        /**
         * For a slot replacement, the recorder gets a one-slot EffectRecordData and a cloned bean
         * that lists only the chosen camera. Otherwise it gets the whole bean and the current
         * selection, which may be null.
         */
        private fun startRecordAfterPermission(replaceIndex: Int) {
        if (replaceIndex != NO_REPLACE_INDEX) {
            // 获取已有的值，根据 index 进行替换
            val selectedData = EffectRecordData()
            // 多风格每次只传递一个进入页面
            selectedData.index = 0
            selectedData.state = 0
            // replaceIndex travels to the recorder and comes back in the result, where
            // onPickResult uses it to patch the saved lists.
            selectedData.replaceIndex = replaceIndex
            // One duration slot for the one video being recorded.
            selectedData.durationList = FloatArray(1)
            selectedData.videoList = arrayListOf()
            selectedData.shadowList = arrayListOf()
            selectedData.firstFrameList = arrayListOf()

            val oldData = inputBean.selectData as? EffectRecordData
            // The shadow taken is the one saved for the preceding slot. For slot 0, getOrNull(-1)
            // yields null and no shadow is added.
            oldData?.shadowList?.getOrNull(replaceIndex-1)?.let {
                selectedData.shadowList?.add(it)
            }
            // 拷贝一份数据
            val inputBean = inputBean.clone()
            // The camera list is reassigned on the clone only, so the recorder sees a single
            // camera while the form's own bean keeps its full list.
            val cameraList = arrayListOf<InputBean.CameraInfo>()
            val cameraInfo = inputBean.multiCameraInfo[replaceIndex]
            // Shadow display is turned off for the single camera being re-recorded.
            cameraInfo.enableShadow = false
            cameraList.add(cameraInfo)
            inputBean.multiCameraInfo = cameraList
            EffectRecordActivity.launchFromFragment(fragment, pickRequestCode, inputResourcePath, inputBean, selectedData, "4")
        } else {
            val selectData = inputBean.selectData as? EffectRecordData
            EffectRecordActivity.launchFromFragment(fragment, pickRequestCode, inputResourcePath, inputBean, selectData, "4")
        }
    }
        /**
         * Launches only when the granted list has as many entries as were requested, four here. A
         * partial grant shows the denied dialog instead.
         */
        private class PermissionRequestCallback(private val requestedPermissions: Array<String>, private val component: InputOpenCameraComponent, private val replaceIndex: Int) : VePermissionUtils.PermissionListener {
        override fun onGranted(permissions: List<String>?) {
            if (requestedPermissions.size == (permissions?.size ?: 0)) { //授权 START RECORD EFFECT
                component.startRecordAfterPermission(replaceIndex)
            } else {
                PermissionDeniedDialog(component.fragment).show()
            }
        }
        override fun onDenied(ungrantedPermission: List<String>?, deniedPermission: List<String>?) {
            // A null denied list is treated like a non-empty one, so the dialog shows; an empty
            // list shows nothing.
            if (deniedPermission == null || deniedPermission.isNotEmpty()) {
                PermissionDeniedDialog(component.fragment).show()
            }
        }
    }

        /**
         * An inner class, so it can call startRecordFrom on this component.
         */
        private inner class RecordItemClickListener(private val recyclerView: RecyclerView) : OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Tapping an item only opens a popup anchored on that item. Recording starts from the
            // popup's record action and re-records the tapped position.
            RecordPopWindow(recyclerView.context, view).clickListener = object : RecordPopWindow.RecordPopListener {
                override fun onRecordClick() {
                    startRecordFrom(position)
                }
            }
        }
    }

        /**
         * Binds each first-frame path to an image; the component refills the data list in place.
         */
        class CameraAdapter(private val hostContext: Context?, data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.video_editor_item_multi_camera, data) {

        override fun convert(helper: BaseViewHolder, item: String) {
            val imageView: ImageView = helper.getView(R.id.img_multi_camera) ?: return
            // Empty paths are skipped, so an unrecorded slot keeps the layout's own image.
            if (!item.equals("") && hostContext != null) {
                Glide.with(imageView)
                        .load(item)
                        .placeholder(R.drawable.video_editor_bg_open_camera)
                        .error(R.drawable.video_editor_bg_open_camera)
                        .into(imageView)
            }
        }
    }

    companion object {
        /**
         * Marks a full recording rather than a one-slot replacement.
         */
        private val NO_REPLACE_INDEX = -1
        /**
         * Preference key that records whether the replace tip has already been shown.
         */
        private val TAKE_VIDEO_REPLACE_TIPS = "share_pre_video_replace_tips"
    }
}
