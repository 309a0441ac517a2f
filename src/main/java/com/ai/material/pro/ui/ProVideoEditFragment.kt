/*
 * Runs the pro video editor screen. It looks up three child fragments in its layout: a panel, a
 * player and an adjust layer. It loads the view model's timeline into the player and passes effect
 * adds, removals, selections and undo/redo steps between the three. Effects arrive through view
 * model LiveData results and go through addEffectToUI, which puts each one into both the adjust
 * layer and the panel strip. Export runs through the player, and this fragment's export callbacks
 * keep the view model's export status and a progress dialog in step. When the video is done, the
 * view model packs the config, and its result opens the result screen.
 */
package com.ai.material.pro.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.ai.material.pro.bean.EffectContext
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.bean.ProEditExportParam
import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.pro.proCallback
import com.ai.material.pro.playerview.VideoPlayerProFragment
import com.ai.material.pro.ui.adjust.ProAdjustFragment
import com.ai.material.pro.ui.panel.ProEffectMainViewModel
import com.ai.material.pro.ui.panel.ProMainPanelFragment
import com.ai.material.proeditor.R
import com.ai.material.videoeditor3.ui.callback.ModificationListener
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.dralavo.commonutil.util.ToastUtil
import com.yy.bi.videoeditor.interfaces.ExportProgressDialog
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.utils.ClickThrottle
import com.dralavo.commonutil.util.FileUtils
import com.yy.skymedia.SkyEffect
import listener.EffectEditListener
import java.io.File
import java.util.HashMap
import java.util.HashSet
import bireport.BiReporter
import com.dralavo.log.Logger

/**
 * The fragment passes itself as the listener to the player's export call, so the override methods
 * below receive both export progress and effect edit events.
 */
class ProVideoEditFragment : ProBaseFragment(), ModificationListener,
    ProAdjustFragment.Callback,
    ProMainPanelFragment.OnCustomEffectCallback, EffectEditListener {
    /**
     * Both view models are scoped to the activity, so other fragments of the same activity share
     * their state and LiveData results.
     */
    private val viewModel by activityViewModels<ProVideoEditViewModel>()
    private val effectCateViewModel by activityViewModels<ProEffectMainViewModel>()
    private lateinit var playerFragment: VideoPlayerProFragment
    private lateinit var panelFragment: ProMainPanelFragment
    private lateinit var adjustFragment: ProAdjustFragment
    /**
     * The dialog is created on the first export and reused for every later export.
     */
    private var saveProgressDialog: ExportProgressDialog? = null
    /**
     * Set just before the result screen opens; onResume reads it once to restart playback on
     * return.
     */
    private var needPlayWhenResume: Boolean = false

    companion object {
        const val TAG = "ProVideoEditFragment"

        @JvmStatic
        @Keep
        fun newInstance(): ProVideoEditFragment {
            return ProVideoEditFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated with the inflater from VeServices, not the one passed in.
        return VeServices.getInstance()
            .getLayoutInflater(this)
            .inflate(R.layout.material_pro_fragment_video_edit, container, false)
    }

    /**
     * The order matters because initListeners uses the child fragment fields that initFragments
     * assigns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        initFragments()
        initListeners()
    }

    private fun initFragments() {
        // These casts throw if the layout lacks any of the three fragments, because the lookup
        // result is cast without a null check.
        panelFragment =
            childFragmentManager.findFragmentById(R.id.panel_fragment) as ProMainPanelFragment
        playerFragment =
            childFragmentManager.findFragmentById(R.id.player_fragment) as VideoPlayerProFragment
        adjustFragment =
            childFragmentManager.findFragmentById(R.id.adjust_fragment) as ProAdjustFragment
        // The timeline must be loaded first, because setVideoSize below reads the timeline's width
        // and height.
        playerFragment.initTimeline(
            viewModel.getSkyTimelineJSON(),
            viewModel.timelineConfig,
            viewModel.getInputResourcePath()
        )
        adjustFragment.setIsMoveSelectedLayerToTop(true)
        adjustFragment.setVideoSize(
            playerFragment.timeline.videoWidth,
            playerFragment.timeline.videoHeight
        )
        // The player's own button and tap-to-pause are turned off because the panel's play button
        // toggles playback instead (see initListeners).
        playerFragment.setEnablePlayButton(false)
        playerFragment.setEnableTouchToPause(false)
        playerFragment.startPlay()
    }

    private fun initListeners() {
        // While the category panel is open, the back and make buttons are hidden but keep their
        // layout space, since isInvisible is used rather than gone.
        panelFragment.setConfirmEditListener(object : ProMainPanelFragment.ProEffectPanelListener {
            override fun catePanelDidAppear() {
                view?.findViewById<ImageButton>(R.id.backBtn)?.isInvisible = true
                view?.findViewById<TextView>(R.id.makeBtn)?.isInvisible = true
            }

            override fun catePanelDidDisAppear() {
                view?.findViewById<ImageButton>(R.id.backBtn)?.isInvisible = false
                view?.findViewById<TextView>(R.id.makeBtn)?.isInvisible = false
            }

            // Each confirmed edit adds a history step to the player, which is what enables the
            // undo button.
            override fun confirmEdit() {
                playerFragment.push()
                updateUndoRedo()
            }
        })
        panelFragment.playButton?.setOnClickListener {
            if (playerFragment.isPlaying()) {
                playerFragment.pause()
            } else {
                playerFragment.startPlay()
            }
        }
        playerFragment.isPlayingLiveData.observeBy {
            // A null playing value counts as not playing.
            panelFragment.setPlayButtonState(it == true)
        }

        viewModel.addEffectResult.observeBy {
            if (it != null) {
                addEffectToUI(it)
            }
        }
        viewModel.removeEffectsResult.observeBy { list ->
            if (!list.isNullOrEmpty()) {
                for (effectWrapper in list) {
                    panelFragment.removeCustomEffect(effectWrapper)
                    adjustFragment.removeEffect(effectWrapper)
                }
            }
        }
        // A click on an item starts the add chain: viewModel.addEffect posts into addEffectResult,
        // and the observer above then shows the new effect.
        viewModel.effectItemClickResult.observeBy { effect ->
            if (effect != null) {
                viewModel.addEffect(playerFragment.timeline, effect, viewModel.addEffectResult)
            }
        }
        viewModel.showAddEffectLoading.observeBy {
            view?.findViewById<ProgressBar>(R.id.loadingView)?.isVisible = it == true
        }
        // Every result is logged at error level, including successful ones.
        viewModel.exportSaveConfZipResult.observeBy(object : Observer<ProEditExportParam?> {
            override fun onChanged(proEditExportParam: ProEditExportParam?) {
                Logger.error("ProVideoEditFragment","proEditExportParam Error:${proEditExportParam?.toString()}")
                // The export counts as failed if the result is null or either path is empty. In
                // that case it is reported, a toast is shown and the dialog is closed, with no
                // navigation.
                if (proEditExportParam == null || proEditExportParam.effectResultVideoPath.isNullOrEmpty() || proEditExportParam.proMaterialLocalPath.isNullOrEmpty()) {
                    VeServices.getInstance().eventReporter.onEvent("ProEditExportConfError")
                    val map = HashMap<String, String>()
                    map["material_id"] = viewModel.proVideoOptions.materialId
                    map["material_name"] = viewModel.proVideoOptions.materialName
                    map["from"] = "pro_edit"
                    map["sdkEngine"] = "1"
                    map["reason"] = "导出配置失败"
                    BiReporter.getInstance().reportEvent(
                        "MaterialLocalVideoSaveFailed",
                        "",
                        map
                    )
                    ToastUtil.show("export param error !")
                    dismissSaveProgressDialog()
                    return
                }
                dismissSaveProgressDialog()
                //上传打点
                viewModel.reportMakeSuccess()
                //跳转
                needPlayWhenResume = true
                // If the fragment is detached, no result screen opens, but needPlayWhenResume is
                // still set.
                activity?.let {
                    VeServices.getInstance().proCallback?.gotoResultActivity(
                        it,
                        ProMaterialPostParam(proEditExportParam)
                    )
                }
            }
        })
        // When a saved session opens, the saved effects are restored first. Then each effect
        // context is shown and its wrapper is stored by effect type in the category view model.
        viewModel.openEditSession().observeBy {
            if (it == true) {
                //打开了一个保存自定义session
                viewModel.restoreCustomEffect()
                viewModel.getAllEffectContext()?.let {
                    for (effect in it) {
                        addEffectToUI(effect)
                        effectCateViewModel.saveSingleActionEffectItem(
                            effect.config.item.effType,
                            effect.wrapper
                        )
                    }
                }
            }
        }
    }

    private fun addEffectToUI(effectContext: EffectContext) {
        // Input types 1 and 2 get the double layout in the adjust layer, and every other type,
        // such as 0 or 3, is added as a sticker.
        val addType =
            if (effectContext.config.inputType == 1 || effectContext.config.inputType == 2) ProAdjustFragment.TYPE_DOUBLE else ProAdjustFragment.TYPE_STICKER
        val effectWrapper = effectContext.wrapper
        adjustFragment.addEffect(effectWrapper, addType)
        panelFragment.addCustomEffect(effectContext)
    }


    private fun initViews() {
        // Undo and redo start hidden and only appear after updateUndoRedo finds a step to go to.
        view?.findViewById<ImageButton>(R.id.undoBtn)?.isInvisible = true
        view?.findViewById<ImageButton>(R.id.redoBtn)?.isInvisible = true
        view?.findViewById<ImageButton>(R.id.backBtn)?.setOnClickListener {
            close()
        }
        view?.findViewById<TextView>(R.id.makeBtn)?.setOnClickListener {
            exportVideo()
        }
        view?.findViewById<ImageButton>(R.id.undoBtn)?.setOnClickListener {
            undo()
        }
        view?.findViewById<ImageButton>(R.id.redoBtn)?.setOnClickListener {
            redo()
        }
    }

    /**
     * This works with preChanged and onCancel: playback pauses before a change, then resumes after
     * the change is applied or cancelled.
     */
    override fun onChanged(modificationCollector: ModificationCollector) {
        updatePreview(modificationCollector)
        playerFragment.startPlay()
    }

    override fun preChanged() {
        playerFragment.pause()
    }

    override fun onCancel() {
        playerFragment.startPlay()
    }

    /**
     * For each modification with a resource bean, its names are copied into skyName and looked up
     * as player filters. A filter that is found is claimed by the first modification that names
     * it. For a name with no filter, the sky resource is reloaded right away, once per missing
     * name. Example: A names [x, y], x is found and y is not: x is claimed with A, and A is
     * reloaded by names once. B names [x]: x is already claimed, so B is not added to the set.
     */
    private fun updatePreview(collector: ModificationCollector) {
        val replaceSkyEffectList = HashSet<SkyEffect>()
        val replaceEffectModifications = HashSet<Modification>()
        for (m in collector.getModifications()) {
            // Modifications whose source path has no resource bean are skipped completely.
            val bean = viewModel.getResBean(m.srcPath) ?: continue
            m.skyName = bean.names?.toMutableList()
            if (bean.names != null) {
                for (name in bean.names!!) {
                    val trackEffect = playerFragment.findFilterByName(name)
                    if (trackEffect != null) {
                        if (!replaceSkyEffectList.contains(trackEffect)) {
                            replaceSkyEffectList.add(trackEffect)
                            replaceEffectModifications.add(m)
                        }
                    } else {
                        playerFragment.reloadSkyResByNames(m)
                    }
                }
            }
        }
        // replaceEffectModifications is a set, so a modification that claimed several effects is still
        // reloaded only once, with the full collector and the view model's uiInfoMap.
        for (m in replaceEffectModifications) {
            playerFragment.reloadFilterByNames(m, collector, viewModel.getUiInfoMap())
        }
    }

    /**
     * Undo and redo move the player's history and then rebuild the effect lists from the
     * timeline's new state.
     */
    private fun undo() {
        playerFragment.resetToPrevious()
        showEffectsOfTimeline()
    }

    private fun redo() {
        playerFragment.resetToNext()
        showEffectsOfTimeline()
    }

    /** The undo and redo buttons show while there is a step to go to. */
    private fun updateUndoRedo() {
        view?.findViewById<ImageButton>(R.id.undoBtn)?.isInvisible = !playerFragment.rebackList.canUndo()
        view?.findViewById<ImageButton>(R.id.redoBtn)?.isInvisible = !playerFragment.rebackList.canRedo()
    }

    /** After a step back or forward, the adjust layer and the strip show the effects the timeline has then. */
    private fun showEffectsOfTimeline() {
        // The panel returns the effects it cleared, and each one is also removed from the adjust
        // layer. A null return skips that removal, and the view model's current contexts are added
        // back either way.
        panelFragment.clearCustomEffects()?.forEach { adjustFragment.removeEffect(it.wrapper) }
        viewModel.getAllEffectContext()?.forEach { addEffectToUI(it) }
        updateUndoRedo()
    }

    /**
     * A null exporting flag counts as not exporting. The output file is named after a timestamp
     * with an .mp4 suffix, inside the options' output directory.
     */
    private fun exportVideo() {
        viewModel.reportMakeClick()
        if (viewModel.isExportingVideo() == true) {
            VeServices.getInstance().toastService.showToast(R.string.video_editor_please_wait)
            return
        }
        val options = viewModel.proVideoOptions
        val path = File(options.outputVideoDir, ClickThrottle.timeStamp().toString() + ".mp4")
            .absolutePath
        saveVideo(path, options.needProWatermark)
    }

    private fun saveVideo(path: String, needWatermark: Boolean) {
        // Playback pauses first, and the output file is prepared before the player writes to it.
        // The export events come back to this fragment's callbacks.
        playerFragment.pause()
        val outputPath = File(path)
        FileUtils.prepareFile(outputPath)
        playerFragment.exportVideo(
            outputPath,
            viewModel.getExportEncodingParams(),
            needWatermark,
            this
        )
    }

    /**
     * Nothing happens if the activity is gone or already finishing.
     */
    private fun close() {
        playerFragment.pause()
        val activity = activity
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            return
        }
        // if editted
        if (playerFragment.rebackList.getHistorySize() > 1) {
            AlertDialog.Builder(activity)
                .setMessage(R.string.video_editor_give_up)
                .setNegativeButton(R.string.video_editor_cancel, null)
                .setPositiveButton(R.string.video_editor_yes) { _, _ ->
                    playerFragment.giveupWork()
                    activity.finish()
                }
                .show()
        } else {
            // A failed config save only shows a toast. The activity still finishes with RESULT_OK
            // and the panel's user input data.
            if(!viewModel.saveCustomEffect()){
                showToast("Failed to save config file.")
            }
            val resultIntent = Intent()
            resultIntent.putExtra(
                "ProVideoEditActivity.extra_user_input_data",
                panelFragment.userInputData
            )
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        }
    }

    /**
     * Returns early if the fragment is detached or its activity is destroyed. Message and progress
     * are reset on every call, since the dialog instance is reused across exports.
     */
    private fun showSaveProgress() {
        val activity = activity?.takeIf { !it.isDestroyed } ?: return
        var saveProgressDialog = saveProgressDialog
        if (saveProgressDialog == null) {
            saveProgressDialog = VeServices.getInstance().dialogFactory.create(activity)
            saveProgressDialog.setShowCloseBtnDelay(viewModel.proVideoOptions.showCloseBtnDelay)
            saveProgressDialog.setCanceledOnTouchOutside(false)
            this.saveProgressDialog = saveProgressDialog
        }
        saveProgressDialog.setMessage(R.string.video_editor_please_wait)
        saveProgressDialog.setProgress(0)
        // Cancelling stops both the video export and the later config and zip step, because either
        // one may be running at that moment.
        saveProgressDialog.setOnCancelListener { view ->
            dismissSaveProgressDialog()
            cancelExportAndConf()
            VeServices.getInstance().eventReporter.onEvent("MaterialLocalVideoSaveCancelClick")
        }
        this.saveProgressDialog?.show()
    }

    private fun cancelExportAndConf() {
        playerFragment.cancelExport()
        viewModel.cancelExportSaveConfAndZip()
        val map = HashMap<String, String>()
        map["material_id"] = viewModel.proVideoOptions.materialId
        map["material_name"] = viewModel.proVideoOptions.materialName
        map["from"] = "pro_edit"
        map["sdkEngine"] = "1"
        BiReporter.getInstance().reportEvent(
            "MaterialLocalVideoSaveCancelClick",
            "",
            map
        )
    }

    /**
     * Progress is dropped if there is no dialog, the dialog is hidden or the fragment is detached.
     */
    private fun onUpdateSaveProgressDialog(progress: Int) {
        val saveProgressDialog = saveProgressDialog
        if (saveProgressDialog == null || !saveProgressDialog.isShowing || !isAdded) {
            return
        }
        saveProgressDialog.setProgress(progress)
    }

    private fun dismissSaveProgressDialog() {
        val saveProgressDialog = saveProgressDialog
        if (saveProgressDialog == null || !saveProgressDialog.isShowing) {
            return
        }
        // Any exception from dismiss is ignored, so failure paths can always call this.
        try {
            saveProgressDialog.dismiss()
        } catch (ignore: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onError(code: Int, reason: String) {
        Logger.warn(TAG, "onError() code:$code,reason:$reason")
        // The export status is set to error so a new export is allowed. The failure reason is sent
        // to both reporters.
        viewModel.exportVideoStatus = ProVideoEditViewModel.ExportStatus.EXPORT_ERR
        dismissSaveProgressDialog()
        VeServices.getInstance().eventReporter.reportEvent("ProEditExportVideoError", code.toString())
        val map = HashMap<String, String>()
        map["material_id"] = viewModel.proVideoOptions.materialId
        map["material_name"] = viewModel.proVideoOptions.materialName
        map["from"] = "pro_edit"
        map["sdkEngine"] = "1"
        map["reason"] = "code:$code,reason:$reason"
        BiReporter.getInstance().reportEvent(
            "MaterialLocalVideoSaveFailed",
            "",
            map
        )
    }

    override fun onCancelExport() {
        Logger.debug(TAG, "onCancelExport")
        // Resetting to none lets a later make click start a new export.
        viewModel.exportVideoStatus = ProVideoEditViewModel.ExportStatus.EXPORT_NONE
        dismissSaveProgressDialog()
    }

    override fun onSuccess(file: File) {
        Logger.debug(TAG, "onSuccess() absoluteFile:${file.absoluteFile}")
        // The video is finished but the config zip is still pending, so the dialog shows 99 rather
        // than 100. It closes when exportSaveConfZipResult arrives.
        viewModel.exportVideoStatus = ProVideoEditViewModel.ExportStatus.EXPORT_SUCCESS
        viewModel.exportSaveConfAndZip(
            playerFragment.timeline,
            file.absolutePath,
            viewModel.exportSaveConfZipResult
        )
        onUpdateSaveProgressDialog(99)
    }

    override fun onPreExport() {
        Logger.warn(TAG, "onPreExport()")
        // The progress dialog is shown before any progress arrives.
        viewModel.exportVideoStatus = ProVideoEditViewModel.ExportStatus.EXPORT_PRE
        showSaveProgress()
    }

    override fun onProgress(progress: Int) {
        Logger.warn(TAG, "onProgress() progress:$progress")
        viewModel.exportVideoStatus = ProVideoEditViewModel.ExportStatus.EXPORT_PROGRESS
        onUpdateSaveProgressDialog(progress)
    }

    /**
     * Tapping an effect in the panel selects the same wrapper in the adjust layer.
     */
    override fun onCustomEffectClick(effectContext: EffectContext) {
        val effectWrapper = effectContext.wrapper
        adjustFragment.setSelectedEffect(effectWrapper)
    }

    override fun onCustomEffectDelete(effectContext: EffectContext) {
        val effectWrapper = effectContext.wrapper
        // Deleting from the panel goes through the same path as deleting in the adjust layer.
        onEffectDeleted(effectWrapper)
    }

    /**
     * The panel handles back first (closing an open effect list); otherwise the editor's own close
     * flow runs.
     */
    fun onBackPressed() {
        if (!panelFragment.onBackPressed()) close()
    }

    override fun onDestroy() {
        // The edit session opened in initListeners is closed when the fragment is destroyed.
        viewModel.closeEditSession()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before playing, so playback restarts only on the first resume after
        // leaving for the result screen.
        if (needPlayWhenResume) {
            needPlayWhenResume = false
            playerFragment.startPlay()
        }
    }

    //region Edit Material Ui

    override fun onEffectChanged(effectWrapper: EffectWrapper) {
        Logger.debug(TAG, "onEffectChanged():${effectWrapper.skyEffectTrackId}")
        // Each change made in the adjust layer is written into the timeline through the view
        // model.
        viewModel.updateEffect(playerFragment.timeline, effectWrapper)
    }

    override fun onEffectClone(effectWrapper: EffectWrapper) {
        // Clone only logs the event and does nothing else.
        Logger.debug(TAG, "onEffectClone():${effectWrapper.skyEffectTrackId}")
    }

    override fun onEffectDeleted(effectWrapper: EffectWrapper) {
        Logger.debug(TAG, "onEffectDeleted():${effectWrapper.skyEffectTrackId}")
        // The adjust layer drops the effect right away. The panel drops it later, when
        // removeEffectsResult delivers, and the adjust layer's removeEffect is called again at
        // that point.
        adjustFragment.removeEffect(effectWrapper)
        viewModel.removeEffect(playerFragment.timeline, effectWrapper, viewModel.removeEffectsResult)
    }

    override fun onEffectEdit(effectWrapper: EffectWrapper) {
        // Edit only logs the event.
        Logger.debug(TAG, "onEffectEdit():${effectWrapper.skyEffectTrackId}")
    }

    override fun onEffectReplaced(effectWrapper: EffectWrapper) {
        // Replace only logs the event.
        Logger.debug(TAG, "onEffectReplaced():${effectWrapper.skyEffectTrackId}")
    }

    override fun onEffectSelected(wrapper: EffectWrapper?) {
        Logger.debug(TAG, "onEffectSelected():${wrapper?.skyEffectTrackId}")
        // A null or unknown wrapper posts a null item. The panel selection and the track index
        // still get the wrapper, which may be null.
        viewModel.editEffectSelectResult.postValue(viewModel.getEffectContext(wrapper)?.config?.item)
        panelFragment.setCurrSelectedCustomEffect(wrapper)
        viewModel.moveProTrackIndex(playerFragment.timeline, wrapper?.skyEffectTrackId)
    }

}
