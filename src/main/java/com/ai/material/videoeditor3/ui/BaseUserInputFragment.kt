/*
 * Builds a form of user input components for a video material and tracks what the user enters.
 * Callers first set the input beans, resource path, video input bean and optional preset data,
 * then call init(). init() validates them, builds components through InputComponentFactory and
 * lets the subclass attach their views. Each component reports its processing through one shared
 * InputHandlerListener, which shows a progress dialog, tracks cancellation, offers retry on
 * failure and forwards changes to the ModificationListener. The same ordered component list is
 * used for activity results, validation, reading selected media and saving or restoring state.
 */
package com.ai.material.videoeditor3.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.callback.ModificationListener
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.ai.material.videoeditor3.ui.component.BaseInputComponent
import com.ai.material.videoeditor3.ui.component.ComponentHandler
import com.ai.material.videoeditor3.ui.component.InputHandlerListener
import com.ai.material.videoeditor3.ui.component.InputImageComponent
import com.ai.material.videoeditor3.ui.component.InputMultiImageComponent
import com.ai.material.videoeditor3.ui.component.InputMultiVideoComponent
import com.ai.material.videoeditor3.ui.component.InputMusicComponent
import com.ai.material.videoeditor3.ui.component.InputVideoExComponent
import com.ai.material.videoeditor3.ui.component.RetryListener
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.PresetInputData
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.MusicBean
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import componentfactory.InputComponentFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.dralavo.log.Logger

/**
 * Subclasses supply the container ViewGroup and decide how the created component views are added
 * to it.
 */
abstract class BaseUserInputFragment : VEBaseFragment() {
    var mVideoInputBean: VideoInputBean? = null

    var mInputResourcePath: String? = null

    var mMaterialId: String? = null
    var mMaterialName: String? = null

    var mLayoutMode = 0

    var mOnChangedListener: ModificationListener? = null

    /** 输入组件集合 */
    val mInputComponentList: ArrayList<BaseInputComponent<*>> = ArrayList()

    /**
     * Must be non-null before init(), as must mVideoInputBean and mInputResourcePath, or checkNull
     * throws.
     */
    var mInputBeanList: List<InputBean>? = null

    /** 素材预设参数 */
    var mPresetInputData: PresetInputData? = null

    /** 是否显示PRO功能入口 */
    var mShowProEditEntry = false

    /** PRO功能入口点击回调 */
    var mOnProEditEntryClickListener: View.OnClickListener? = null

    /**
     * Each of these setters only stores its value; none of them rebuilds components, so call them
     * before init().
     */
    fun setInputList(inputBeanList: List<InputBean>) {
        this.mInputBeanList = inputBeanList
    }

    fun setInputResourcePath(path: String) {
        this.mInputResourcePath = path
    }

    fun setLayoutMode(mLayoutMode: Int) {
        this.mLayoutMode = mLayoutMode
    }

    fun setPresetInputData(mPresetInputData: PresetInputData?) {
        this.mPresetInputData = mPresetInputData
    }

    fun setVideoInputBean(mVideoInputBean: VideoInputBean?) {
        this.mVideoInputBean = mVideoInputBean
    }

    /**
     * 素材的相关信息
     */
    fun setMaterialInfo(materialId: String, materialName: String) {
        Logger.infoFormat(TAG, "setMaterialInfo materialId:%s, materialName:%s", materialId, materialName)
        this.mMaterialId = materialId
        this.mMaterialName = materialName
    }

    /**
     * Checks the three required inputs in a fixed order and throws on the first missing one,
     * tagging the user-visible message with (1), (2) or (3) to show which one it was.
     */
    @Throws(VideoEditException::class)
    private fun checkNull() {
        if (mInputBeanList == null) {
            throw VideoEditException(
                getString(R.string.video_editor_input_params_null) + "(1)",
                "inputBeanList is null, You should setup before init()."
            )
        }
        if (mVideoInputBean == null) {
            throw VideoEditException(
                getString(R.string.video_editor_input_params_null) + "(2)",
                "videoInputBean is null, You should setup before init()."
            )
        }
        if (mInputResourcePath == null) {
            throw VideoEditException(
                getString(R.string.video_editor_input_params_null) + "(3)",
                "inputResourcePath is null, You should setup before init()."
            )
        }
    }

    /**
     * 检查输入值合法性
     *
     * @param isToast  不合法时是否要提示
     */
    fun checkInputValuesValidity(isToast: Boolean): Boolean {
        // A form with no components counts as invalid, not as trivially valid.
        if (mInputComponentList.isEmpty()) {
            return false
        }
        for (input in mInputComponentList) {
            // Stops at the first component that rejects its input, so with isToast only that
            // component gets the chance to show a message.
            if (!input.onInterceptInput(isToast)) {
                return false
            }
        }
        return true
    }

    /**
     * Sums the video items across every multi-video component; single-video components are not
     * counted.
     */
    fun inputMultiVideoCount(): Int {
        var count = 0
        for (input in mInputComponentList) {
            if (input is InputMultiVideoComponent) {
                count += input.getVideoDataList().size
            }
        }
        return count
    }

    fun getInputMultiImageCount(): Int {
        var count = 0
        for (input in mInputComponentList) {
            if (input is InputMultiImageComponent) {
                // A component with a null selection adds 0.
                count += input.getSelectedImageList()?.size ?: 0
            }
        }
        return count
    }

    /**
     * 获取所有输入图片的路径
     */
    fun getInputImages(): List<String> {
        // Paths come out in component order, with a multi-image component's items in its own list
        // order; null or empty paths are dropped.
        return mInputComponentList.flatMap { component ->
            when (component) {
                is InputImageComponent -> {
                    val path = component.selectedImageUri()?.path
                    if (path.isNullOrEmpty()) emptyList() else listOf(path)
                }

                is InputMultiImageComponent -> {
                    component.getSelectedImageList()?.mapNotNull { item ->
                        val path = item.uri.path
                        if (path.isNullOrEmpty()) null else path
                    } ?: emptyList()
                }

                else -> emptyList()
            }
        }
    }

    /**
     * Only the first video-type component in the list is checked, because the when returns its
     * result directly. For example, if it holds a non-video item, null is returned even when a
     * later component has a video.
     */
    fun getFirstVideoPath(): String? {
        for (input in mInputComponentList) {
            return when (input) {
                is InputVideoExComponent -> {
                    input.getSelectedVideo()?.let {
                        if (it.isVideo) it else null
                    }?.filepath
                }

                is InputMultiVideoComponent -> {
                    input.getVideoDataList().firstOrNull()?.let {
                        if (it.isVideo) it else null
                    }?.filepath
                }

                else -> continue
            }
        }
        return null
    }

    /** 获取输入的音乐 */
    fun getInputMusic(): MusicBean? {
        // Returns the musicBean of the first music component, which may itself be null; later
        // music components are ignored.
        mInputComponentList.forEach { component ->
            if (component is InputMusicComponent) {
                return component.musicBean
            }
        }
        return null
    }

    /**
     * 根据输入参数创建输入组件
     */
    @Throws(VideoEditException::class)
    fun init() {
        // Runs before the list is cleared, so a failed check leaves any earlier components in
        // place.
        checkNull()
        val componentFactory = InputComponentFactory(this, appContext)

        // 清空Input列表
        mInputComponentList.clear()
        mInputBeanList?.let { list ->
            val mContainer = getContainerView()
            // Cannot be null here after checkNull, so these fallback returns are not expected to
            // run.
            val inputResourcePath = mInputResourcePath ?: return
            mInputComponentList.addAll(
                componentFactory.createComponents(
                    list,
                    mContainer,
                    inputResourcePath,
                    mOnHandleListener,
                    mPresetInputData,
                    mVideoInputBean ?: return,
                    mLayoutMode
                )
            )

            // Runs only after the list is filled, so the subclass sees every created component.
            addViewToContainer()
        }
    }

    abstract fun addViewToContainer()

    abstract fun getContainerView(): ViewGroup

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Results go to the components in list order until one returns true to claim it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (input in mInputComponentList) {
            if (input.onActivityResult(requestCode, resultCode, data)) {
                break
            }
        }
    }

    /**
     * 输入组件处理回调
     */
    private val mOnHandleListener: InputHandlerListener = object : InputHandlerListener {

        // Reset by onStart, set when the progress dialog is dismissed, and read through isCanceled
        // and onError.
        private var cancelled = false

        /**
         * Input消费之前会马上执行该回调，请在里面做一些准备工作，譬如显示一个Loading框
         */
        override fun onStart() {
            Logger.i(TAG, "onPreHandle")
            cancelled = false

            // Skips the dialog and preChanged when the fragment is detached, not added or has no
            // context.
            runOnUiThread(Runnable {
                if (isDetached) return@Runnable
                if (!isAdded || context == null) {
                    return@Runnable
                }

                val title = getString(R.string.video_editor_progress_wait)
                // Dismissing the progress dialog marks the handling as cancelled, which isCanceled
                // then reports.
                showProgressDialog(title, object: DismissListener {
                    override fun onDismiss() {
                        setCancelled(true)
                    }
                })
                mOnChangedListener?.preChanged()
            })
        }

        /**
         * 消费成功
         * @param component
         */
        override fun onComplete(
            component: BaseInputComponent<*>,
            handler: ComponentHandler<*>,
            modificationCollector: ModificationCollector
        ) {
            Logger.i(TAG, "$component Handle Success!")
            // The dialog is hidden before the change is forwarded, both on the UI thread.
            runOnUiThread(Runnable {
                // 输入项处理成功后，隐藏Loading框
                hideProgressDialog()
                mOnChangedListener?.onChanged(modificationCollector)
            })
        }

        /**
         * 消费失败
         * @param retry 重试回调，如果为空则直接重新消费
         */
        override fun onError(
            component: BaseInputComponent<*>,
            exception: VideoEditException,
            retry: RetryListener?
        ) {
            // Logging and both reports happen even when the fragment is detached or the user has
            // cancelled.
            Logger.e(TAG, "$component Handle Failed!", exception)
            // 输入器Fragment异常埋点事件
            VeServices.getInstance().getEventReporter().reportEvent("MaterialLocalVideoInputComponentFail", exception.toString())
            VeServices.getInstance().getExceptionReporter().report(exception)
            // 处理失败后，也隐藏Loading框
            if (isDetached) return
            // A cancelled run gets no retry dialog; the progress dialog is left to the dismissal
            // that set the flag.
            if (cancelled) return

            runOnUiThread(Runnable {
                hideProgressDialog()
                showRetryDialog(exception.uiTips, DialogInterface.OnClickListener { dialog, which ->
                    // 有重试回调时使用重试回调，否则重新消费
                    if (retry != null) {
                        // Calling onStart again resets cancelled and shows the progress dialog
                        // before the retry starts in a coroutine on the main dispatcher, scoped to
                        // the fragment lifecycle.
                        onStart()
                        lifecycleScope.launch(Dispatchers.Main) {
                            retry.onRetry()
                        }
                    } else {
                        // With no retry callback, the component runs its own handling again.
                        component.reHandle()
                    }
                })
            })
        }

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }

        /**
         * 是否已经取消
         */
        override fun isCanceled(): Boolean {
            // A detached fragment always counts as cancelled, whatever the flag holds.
            if (isDetached) return true
            return cancelled
        }

        /**
         * 取消消费
         */
        override fun onCancel() {
            Logger.i(TAG, "OnHandleListener onCancel()")

            runOnUiThread(Runnable {
                mOnChangedListener?.onCancel()
            })
        }

        override fun onProgress(progress: Int) {
            runOnUiThread(Runnable {
                // For example, progress 42 shows "42%"; nothing is shown if no progress dialog
                // exists.
                progressDialog?.setLoadingText("$progress%")
            })

        }
    }

    fun showRetryDialog(errorMsg: String?, retry: DialogInterface.OnClickListener?) {
        // No dialog is built when there is no activity or it is finishing or destroyed.
        val activity = activity?.takeUnless { it.isFinishing || it.isDestroyed } ?: return

        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setMessage(errorMsg)
        // A null listener means Cancel only closes the dialog, so neither onCancel nor any retry
        // runs.
        builder.setNegativeButton(R.string.video_editor_cancel, null)
        builder.setPositiveButton(R.string.video_editor_retry, retry)
        builder.show()
    }

    /**
     * Fragment数据发生变更回调接口
     */
    fun setOnUIChangedListener(listener: ModificationListener?) {
        mOnChangedListener = listener
    }

    fun setShowProEditEntry(show: Boolean, listener: View.OnClickListener) {
        mShowProEditEntry = show
        mOnProEditEntryClickListener = listener
    }

    /**
     * Each component's state is stored under its index, so the third component goes to
     * "input_component_2".
     */
    fun saveComponentState(bundle: Bundle) {
        mInputComponentList.forEachIndexed { index, input ->
            val componentState = Bundle()
            input.saveState(componentState)
            bundle.putBundle("input_component_$index", componentState)
        }
    }

    /**
     * Restoring matches bundles to components by position, so it relies on init() rebuilding the
     * same components in the same order. A null bundle does nothing and a missing key skips that
     * component.
     */
    fun restoreComponentState(bundle: Bundle?) {
        bundle?.run {
            mInputComponentList.forEachIndexed { index, input ->
                getBundle("input_component_$index")?.let {
                    input.restoreState(it)
                    // The view is refreshed only for components whose state was actually restored.
                    input.updateView()
                }
            }
        }
    }

    companion object {
        private const val TAG = "UserInputFragment"
    }
}
