/*
 * Hosts an editing screen that loads VideoEditOptions from its arguments into a view model and
 * drives two child fragments found by tag: a player and a user-input panel. When the view model's
 * prepare result reports no error, the input panel is filled from view-model data and playback
 * starts. Later input edits flow through InputChangeListener into handleModification, which either
 * restarts the preview or patches the player's sky effects and audio clips. Export first checks
 * input validity, then builds encoding params from the player's timeline and wraps the listener so
 * a success event gets reported. The pro-editor round trip saves the input state, starts another
 * screen with request code 1859, and restores the state it returns.
 */
package com.ai.material.videoeditor3.ui

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.callback.ModificationListener
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.ai.material.videoeditor3.ui.playerview.VideoPlayerFragment
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.export.ExportCallback
import com.yy.bi.videoeditor.interfaces.PlaybackController
import com.yy.bi.videoeditor.interfaces.PreviewController
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.MusicBean
import com.yy.bi.videoeditor.utils.FileUtils
import com.yy.skymedia.SkyEffect
import io.reactivex.disposables.Disposables
import listener.EffectEditListener
import com.dralavo.log.Logger
import bireport.BiReporter
import tv.athena.util.PathUtils
import java.io.File
import java.security.InvalidParameterException

class VideoEditFragment : VEBaseFragment(), PlaybackController, PreviewController {

    companion object {

        /**
         * Stores the options under "EDIT_OPTIONS", which is the key onCreate reads back, so the
         * fragment must be built through this method.
         */
        @JvmStatic
        fun create(editOption: VideoEditOptions): VideoEditFragment {
            val fragment = VideoEditFragment()

            val bundle = Bundle()
            bundle.putSerializable("EDIT_OPTIONS", editOption)

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Scoped to this fragment, and holds the options, timeline data and input resource data that
     * the other methods read.
     */
    private val editViewModel: VideoEditViewModel by viewModels()

    private var playerFragment: VideoPlayerFragment? = null
    private var inputFragment: UserInputFragment? = null

    /**
     * Bridges input-panel events to this fragment: it pauses before a change, applies the change
     * afterwards, and resumes on cancel only while the panel is still attached.
     */
    class InputChangeListener(
        private val userInputFragment: UserInputFragment,
        private val videoEditFragment: VideoEditFragment
    ) : ModificationListener {
        override fun preChanged() {
            videoEditFragment.pause()
        }

        override fun onChanged(modificationCollector: ModificationCollector) {
            videoEditFragment.handleModification(modificationCollector)
        }

        override fun onCancel() {
            if (userInputFragment.isAdded) {
                videoEditFragment.startPlayback()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument, or one of another type, throws InvalidParameterException before the
        // view model loads anything.
        val options = arguments?.getSerializable("EDIT_OPTIONS") as? VideoEditOptions
            ?: throw InvalidParameterException("VideoEditOptions param can not be null")
        editViewModel.load(options)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates with the inflater that VeServices supplies for this fragment, not with the
        // inflater passed in.
        return VeServices.getInstance().getLayoutInflater(this).inflate(
            R.layout.video_editor_3_video_edit_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These are non-null casts, so a layout lacking either tagged child fragment throws here.
        inputFragment =
            childFragmentManager.findFragmentByTag("user_input_fragment") as UserInputFragment
        playerFragment =
            childFragmentManager.findFragmentByTag("video_player_fragment") as VideoPlayerFragment

        // The timeline must be initialised first, because the block below saves it.
        playerFragment?.initTimeline(
            editViewModel.skyTimelineJSON,
            editViewModel.timelineConfig,
            editViewModel.getInputResourcePath()
        )

        // Only with a timeline config is the player's timeline serialised into timeline0.sky; the
        // !! throws if the options give no path.
        if (editViewModel.hasTimelineConfig) {
            playerFragment?.timeline?.timeline?.let { timeline ->

                // Save the current timeline as timeline0.sky in the material resources
                val timeline0Path = editViewModel.editOption.getResAbsolutePath("timeline0.sky")!!

                FileUtils.writeStringToFile(
                    timeline0Path,
                    timeline.saveToJson(editViewModel.getInputResourcePath())
                )
            }
        }

        val options = editViewModel.editOption
        playerFragment?.setWatermarkBtnVisible(
            options.isShowWaterMaterBtn,
            options.watermarkBtnListener
        )
    }

    fun setWatermarkBtnVisible(visible: Boolean, listener: View.OnClickListener?) {
        playerFragment?.setWatermarkBtnVisible(visible, listener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null value means preparation succeeded; it is observed with the view's lifecycle, so
        // it stops when the view is destroyed.
        editViewModel.prepare().observe(
            viewLifecycleOwner,
            Observer<VideoEditException?> {
                if (it == null) {
                    // If input setup fails, playback is not started; initUserInputOf has already
                    // shown the toast.
                    if (!initUserInputOf()) {
                        return@Observer
                    }
                    startPlayback()
                } else {
                    showToast(it.uiTips)
                }
            }
        )
    }

    override fun startPlayback() {
        playerFragment?.startPlay()
    }

    override fun pause() {
        playerFragment?.pause()
    }

    /**
     * Preview pausing and playback pausing are the same operation.
     */
    override fun pausePreview() = pause()

    fun getFirstVideoPath(): String? {
        return inputFragment?.getFirstVideoPath()
    }

    fun getInputMusic(): MusicBean? {
        return inputFragment?.getInputMusic()
    }

    fun getInputImages(): List<String>? {
        return inputFragment?.getInputImages()
    }

    /** The editor's temporary images of the inputs (their cropped copies). */
    fun getTmpImagePaths(): List<String> = getInputImages().orEmpty()

    override fun isPreviewVisible(targetRect: Rect?): Boolean {
        // Fills targetRect, and is true only when the player view has an on-screen rect and this
        // fragment is visible.
        return playerFragment?.view?.getGlobalVisibleRect(targetRect) == true && isVisible
    }

    fun cancelExport() {
        playerFragment?.cancelExport()
    }

    fun exportVideo(file: File, needWatermark: Boolean, listener: EffectEditListener?) {
        // An absent input fragment counts as invalid; the method then returns silently and the
        // listener is never called.
        val inputCheckResult = inputFragment?.checkInputValuesValidity(true) ?: false
        if (!inputCheckResult) {
            return
        }
        // Encoding params come from the player's current timeline, and the listener is wrapped to
        // add success reporting.
        playerFragment?.let {
            it.exportVideo(
                file,
                editViewModel.createEncodingParams(it.timeline.timeline),
                needWatermark,
                ExportCallbackWrapper(listener, editViewModel.editOption)
            )
        }
    }

    fun handleModification(modificationCollector: ModificationCollector) {
        // Test materials are not patched: a visible preview is simply restarted, while a hidden
        // one is paused and rewound to 0.
        if (editViewModel.editOption.isTestMaterial) {
            if (isPreviewVisible(Rect())) {
                pause()
                startPlayback()
            } else {
                pause()
                playerFragment?.seekTo(0)
            }
        } else {
            updatePreview(modificationCollector)
            startPlayback()
        }
    }

    fun updatePreview(modificationCollector: ModificationCollector) {
        playerFragment?.let { fragment ->
            val replaceSkyEffectList = hashSetOf<SkyEffect>()
            val replaceEffectModifications = hashSetOf<Modification>()
            for (modification in modificationCollector.getModifications()) {
                // A modification whose srcPath has no resource bean is skipped entirely.
                editViewModel.getResBean(modification.srcPath)?.let { resBean ->
                    modification.skyName = resBean.names?.toMutableList()

                    resBean.names?.forEach {
                        val skyEffect = fragment.findFilterByName(it)
                        if (skyEffect != null) {
                            if (!replaceSkyEffectList.contains(skyEffect)) {
                                replaceSkyEffectList.add(skyEffect)
                                replaceEffectModifications.add(modification)
                            }
                        } else {
                            //新添加的sky effect
                            fragment.reloadSkyResByNames(modification)
                            reloadAudioClips(modification, fragment)
                        }
                    }
                }
            }

            // Replacement runs only after the scan, so each queued modification is reloaded
            // against the full collector and the UI info map.
            replaceEffectModifications.forEach {
                fragment.reloadFilterByNames(it, modificationCollector, editViewModel.getUiInfoMap())
            }
        }

    }

    /**
     * 如果添加了SkyRes,可能会包含Audio
     */
    fun reloadAudioClips(modification: Modification, fragment: VideoPlayerFragment) {
        val map = editViewModel.getUiInfoMap()
        if (map.isNotEmpty()) {
            // Only the first UI info entry's video config is consulted.
            val uiInfo = map.values.firstOrNull()
            if (uiInfo?.videoConfig != null) {
                val videoList = uiInfo.videoConfig?.videos
                if (videoList != null && videoList.isNotEmpty()) {
                    // Audio is reloaded for each video that has audio enabled, a non-blank path,
                    // and a path contained as a substring in the modification's srcPath; the !!
                    // throws if the local path conversion yields null.
                    videoList.forEach { videoBean ->
                        if (videoBean.audioEnable && !videoBean.filePath.isNullOrBlank() &&
                            modification.srcPath.contains(videoBean.filePath)) {
                            fragment.reloadSkyAudioClipByVideoPath(
                                PathUtils.toLocalPath(videoBean.filePath)!!, modification
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false only on VideoEditException, after logging it and showing a toast. A null
     * assertion failure is not caught, and a missing input fragment still returns true.
     */
    fun initUserInputOf(): Boolean {
        try {
            inputFragment?.apply {
                setInputList(editViewModel.getInputBeanList()!!)
                setInputResourcePath(editViewModel.getInputResourcePath())
                setVideoInputBean(editViewModel.editOption.videoInputBean)
                setMaterialInfo(editViewModel.getMaterialId()!!, editViewModel.getMaterialName()!!)
                setPresetInputData(editViewModel.editOption.presetInputData)
                // Inside apply, this is the input fragment, so the listener checks the panel's own
                // attachment state.
                setOnUIChangedListener(InputChangeListener(this, this@VideoEditFragment))
                // The pro-edit entry is shown only when the option equals 1.
                if (editViewModel.editOption.showProEditEntry == 1) {
                    setShowProEditEntry(true, View.OnClickListener { v ->
                        openProEditor()
                    })
                }
                // init runs after every setter, so all the inputs are in place before the panel
                // builds.
                init()
            }
        } catch (e: VideoEditException) {
            Logger.e("VideoEditFragment", "initUserInputFragment failed", e)
            showToast(e.uiTips)
            return false
        }
        return true
    }

    fun openProEditor() {
        val proEditEntryChecking = inputFragment?.checkInputValuesValidity(true) ?: false
        if (!proEditEntryChecking) {
            return
        }

        // The panel's current state is saved so the pro editor can start from the same inputs.
        val inputState = Bundle()
        inputFragment?.saveComponentState(inputState)

        // The request code 1859 must match the one checked in onActivityResult.
        VeServices.getInstance().getEditRouter()
            .startEdit(
                this,
                editViewModel.editOption,
                inputState,
                1859
            )
        BiReporter.getInstance()
            .reportEvent("MaterialProEditEntryClick", editViewModel.getMaterialId()!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1859) {
            val restoredInputState = VeServices.getInstance()
                .getEditRouter().parseResult(resultCode, data)

            // Whatever state the router parses from the result is handed back to the input panel.
            inputFragment?.restoreComponentState(restoredInputState)
        }
    }

    /**
     * Exports the inputs into the options' output folder (with the watermark when asked); the
     * callback gets the started export, its progress, then the file's path or the failure.
     */
    fun export(watermark: Boolean, callback: ExportCallback<String>) {
        // Validity is checked here, and exportVideo checks it again.
        if (inputFragment?.checkInputValuesValidity(true) != true) return
        val options = editViewModel.editOption
        // The name is the material id plus the current millis, for example m1_123.mp4 in the
        // output folder.
        val file = File(options.outputVideoPath, "${options.materialId}_${System.currentTimeMillis()}.mp4")
        // Disposing the handed-out disposable cancels the player's export.
        callback.onSubscribe(Disposables.fromAction { cancelExport() })
        exportVideo(file, watermark, object : EffectEditListener {
            override fun onPreExport() {}
            override fun onProgress(progress: Int) = callback.onProgress(progress)
            override fun onCancelExport() {}
            // The numeric code is kept only inside the exception's second argument text.
            override fun onError(code: Int, reason: String) = callback.onFailure(VideoEditException(reason, "export error $code"))
            override fun onSuccess(file: File) = callback.onSuccess(file.absolutePath, emptyMap())
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any running export is cancelled before the view model releases its timeline use.
        cancelExport()
        editViewModel.popTimelineUse()
    }

    /**
     * Forwards every export event to the optional listener and, on success, additionally reports a
     * result event with the material's name and id.
     */
    class ExportCallbackWrapper(
        val exportCallback: EffectEditListener?,
        val options: VideoEditOptions
    ) : EffectEditListener {
        override fun onPreExport() {
            exportCallback?.onPreExport()
        }

        override fun onProgress(progress: Int) {
            exportCallback?.onProgress(progress)
        }

        override fun onCancelExport() {
            exportCallback?.onCancelExport()
        }

        override fun onError(code: Int, reason: String) {
            exportCallback?.onError(code, reason)
        }

        override fun onSuccess(file: File) {
            exportCallback?.onSuccess(file)

            // The fixed values tag the event's engine as "1" and its source as material_edit.
            val map: HashMap<String, String> = hashMapOf(
                "material_name" to options.materialName,
                "material_id" to options.materialId,
                "sdkEngine" to "1",
                "from" to "material_edit"
            )
            VeServices.getInstance().getEventReporter()
                .onEvent("MaterialLocalVideoEditResultSuccess", map)
        }
    }
}
