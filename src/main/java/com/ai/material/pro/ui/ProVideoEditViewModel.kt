/*
 * Holds the state of one advanced video-editing screen: the material options, the parsed template
 * files, a shared timeline controller and an editing session opened through ProEditSessionManager.
 * init must run first, because it sets proVideoOptions and loads the timeline files that the other
 * methods read. openEditSession then opens the session. Effect add, remove and update,
 * custom-effect save and restore, and config export all delegate to that session and do nothing
 * while it is null. Results reach the UI through MutableLiveData, some owned here and some passed
 * in by callers, with work moved to IO through coroutines or RxJava. onCleared releases the cached
 * timeline and disposes pending Rx subscriptions; closing the session is a separate call.
 */
package com.ai.material.pro.ui

import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ai.material.proeditor.R
import com.ai.material.pro.ProVideoOptions
import com.ai.material.pro.bean.EffectConfig
import com.ai.material.pro.bean.EffectContext
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.bean.ProEditExportParam
import com.ai.material.pro.bean.ProSessionConfig
import com.ai.material.pro.session.ProEditSession
import com.ai.material.pro.session.ProEditSessionManager
import com.ai.material.videoeditor3.timeline.EditTimeline
import com.ai.material.videoeditor3.timeline.TimelineControllerCache
import com.dralavo.commonutil.util.ToastUtil
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.timeline.TimelinePojo
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.skymedia.SkyAudioParams
import com.yy.skymedia.SkyEncodingParams
import com.yy.skymedia.SkyVideoParams
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import bireport.BiReporter
import com.dralavo.log.Logger
import java.io.File
import java.security.InvalidParameterException

/**
 * Extends AndroidViewModel so init can reach the Application cache directory for the timeline
 * cache folder.
 */
class ProVideoEditViewModel(appContext: Application) : AndroidViewModel(appContext) {

    companion object {
        private const val TAG = "ProVideoEditViewModel"
    }

    /**
     * 编辑会话id
     */
    private var proSessionId = 0
    /** 编辑会话 */
    var editSession: ProEditSession? = null
        /**
         * Set only when openEditSession receives a positive session id; until then every
         * session-backed call returns null or false, or does nothing.
         */
        private set
    /** 素材信息 */
    lateinit var proVideoOptions: ProVideoOptions
    /** skyinput0.conf content. */
    private var skyInputConfig: TimelinePojo? = null
    /** timeline0.sky content. */
    private var skyTimelineJson: SkyTimelineJSON? = null
    /** timeline config */
    var timelineConfig: TimelineConfig? = null
        private set
    /**
     * Comes from TimelineControllerCache, keyed by the input resource path, or is created and
     * registered in init; popTimelineUse releases that key.
     */
    var timelineController: EditTimeline? = null
        private set

    /** 导出视频状态 */
    var exportVideoStatus: Int = ExportStatus.EXPORT_NONE

    /** 是否正在导出视频 */
    private var isExportingVideo = false

    /** 用户输入数据 */
    var userInputData: Bundle? = null
    /** 定制信息 */
    private var uiInfoConf : UIInfoConf ? = null

    /**
     * Holds the int values used for exportVideoStatus; isExportingVideo treats EXPORT_PRE and
     * EXPORT_PROGRESS as exporting.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ExportStatus {
        companion object {
            /** 未导出 */
            var EXPORT_NONE = 0
            /** 导出错误 */
            var EXPORT_ERR = -1
            /** 准备导出 */
            var EXPORT_PRE = 1
            /** 导出过程中 */
            var EXPORT_PROGRESS = 2
            /** 导出成功 */
            var EXPORT_SUCCESS = 3
        }
    }

    /**
     * 是否在导出基础配置中
     */
    private var isExportingConf = false

    /**
     * Handle of the running exportSaveConfAndZip coroutine, kept so cancelExportSaveConfAndZip can
     * cancel it.
     */
    private var exportConfJob: Job? = null

    /** 添加特效的回调 */
    val addEffectResult = MutableLiveData<EffectContext>()
    /** 点击特效item的回调*/
    val effectItemClickResult = MutableLiveData<EffectItem>()
    /** 删除特效的回调 */
    val removeEffectsResult = MutableLiveData<List<EffectWrapper>>()
    /** 编辑特效选中item时发起的回调。 */
    val editEffectSelectResult = MutableLiveData<EffectItem?>()
    /** 保存配置，打包完成的回调。 */
    val exportSaveConfZipResult = MutableLiveData<ProEditExportParam>()
    /** 是否显示特效的loading */
    val showAddEffectLoading = MutableLiveData<Boolean>()

    /**
     * Assigned on the first openEditSession call and never cleared, so a later call gets the
     * earlier result, success or failure, instead of opening again.
     */
    private var openSessionResult: LiveData<Boolean>? = null

    /**
     * 用于释放资源
     */
    private val disposableList = ArrayList<Disposable>()

    /**
     * 自动释放资源
     */
    private fun autoClear(disposable: Disposable?) {
        // A null Disposable, which addEffect passes when there is no session, is not stored;
        // stored ones are disposed in onCleared.
        if (disposable != null) {
            disposableList.add(disposable)
        }
    }

    /**
     * 打开编辑会话
     *
     */
    fun openEditSession(): LiveData<Boolean> {
        // The editor and its category panel both ask; they share the one session.
        openSessionResult?.let { return it }
        val openResult = MutableLiveData<Boolean>()
        openSessionResult = openResult

        // Runs in viewModelScope, so clearing the ViewModel before the open finishes cancels the
        // coroutine and nothing is posted.
        viewModelScope.launch {

            // Reads proVideoOptions, so init must have run; otherwise the lateinit access throws.
            val builder = ProSessionConfig.Builder().apply {
                materialId(proVideoOptions.materialId)
                patternId(proVideoOptions.patternId)
                inputResourcePath(proVideoOptions.inputResourcePath)
            }

            val newSessionId = withContext(Dispatchers.IO) {
                ProEditSessionManager.openSession(builder.build())
            }

            // session open success.
            if (newSessionId > 0) {
                // A positive id counts as opened, but the result posted is still false if
                // getSession finds no session for that id.
                proSessionId = newSessionId
                editSession = ProEditSessionManager.getSession(proSessionId)
                openResult.postValue(editSession != null)
            } else {
                // A non-positive id is a failure: -4 shows its own string resource, and any other
                // value shows the raw code, e.g. "error template config (-1)".
                when (newSessionId) {
                    -4 -> {
                        ToastUtil.show(R.string.video_editor_orange_filter_effect)
                    }
                    else -> {
                        ToastUtil.show("error template config ($newSessionId)")
                    }
                }
                openResult.postValue(false)
            }
        }

        return openResult
    }

    /**
     * 初始化控制参数
     */
    fun init(option: ProVideoOptions) {

        this.proVideoOptions = option

        // May return null when nothing is cached for this path; the block at the end of init then
        // creates and registers a timeline.
        timelineController = TimelineControllerCache.acquire(getInputResourcePath())

        // uiinfo.conf is optional: any failure, including an unresolved path hitting !!, is logged
        // and leaves uiInfoConf null.
        uiInfoConf = try {
            UIInfoConf.fromFile(File(option.getResAbsolutePath("uiinfo.conf")!!))
        } catch (e: Exception) {
            Logger.e(TAG, "parse uiInfoConf failed.", e)
            null
        }

        // timeline0.sky and skyinput0.conf are required: any parse or path failure is rethrown as
        // InvalidParameterException, so init stops before a timeline is created.
        skyTimelineJson = try {
            val filePath : String = option.getResAbsolutePath("timeline0.sky")!!
            SkyTimelineJSON.fromFilePath(filePath)
        } catch (e: Exception) {
            Logger.e(TAG, "parse skyTimelineJson failed.", e)
            throw InvalidParameterException("timeline0.sky does not exist.")
        }
        skyInputConfig = try {
            TimelinePojo.fromFile(File(getResAbsolutePath("skyinput0.conf")!!))
        } catch (e: Exception) {
            Logger.e(TAG, "parse skyInputConfig failed.", e)
            throw InvalidParameterException("skyinput0.conf does not exist.")
        }
        // Opened without the template editor: no timeline of this material is cached yet.
        if (timelineController == null) {
            // Builds the timeline from the parsed timeline0.sky, caching it under the
            // sky_material_cache folder of the app cache dir, and registers it under the same path
            // key that acquire uses.
            timelineController = EditTimeline(
                getInputResourcePath(),
                "${getApplication<Application>().cacheDir.absolutePath}${File.separator}sky_material_cache"
            ).apply { createTimeline(skyTimelineJson, null) }
                .also { TimelineControllerCache.register(getInputResourcePath(), it) }
        }
    }

    /**
     * 关闭编辑会话
     */
    fun closeEditSession() {
        // Uses GlobalScope so the close still runs after viewModelScope is cancelled; proSessionId
        // stays 0 if no session was ever opened.
        GlobalScope.launch(Dispatchers.IO) {
            ProEditSessionManager.closeSession(proSessionId)
        }
    }

    /**
     * 输入素材path.
     */
    fun getInputResourcePath(): String {
        return proVideoOptions.inputResourcePath
    }

    /**
     * 获取某资源文件的本地绝对路径
     * @param resPath source path; e.g. Texture/xxx.png
     */
    fun getResAbsolutePath(resPath: String?): String? {
        return proVideoOptions.getResAbsolutePath(resPath)
    }

    /**
     * 素材信息
     *
     * @param srcPath 资源的绝对路径
     */
    fun getResBean(srcPath: String): TimelinePojo.ResourceBean? {
        // An empty path or a missing skyinput0.conf gives null; otherwise each resource's path is
        // resolved to an absolute path and the first exact match is returned.
        if (srcPath.isEmpty()) {
            return null
        }
        val resources = skyInputConfig?.resourceList ?: return null

        for (resourceBean in resources) {
            if (srcPath == getResAbsolutePath(resourceBean.path)) {
                return resourceBean
            }
        }

        return null
    }

    /**
     * of的绝对路径
     */
    fun getOfEffectFilepath(): String? {
        // Resolves the relative videoEffect path of the input bean through proVideoOptions.
        return getResAbsolutePath(proVideoOptions.videoInputBean.videoEffect)
    }

    /**
     * Sky timeline json
     */
    fun getSkyTimelineJSON(): SkyTimelineJSON? {
        return skyTimelineJson
    }

    /**
     * 获取timeline参数
     */
    private fun getBgVideoHeight4Sky(): Int {
        // Returns 0 without a controller, which makes getExportEncodingParams use its fixed
        // default size.
        return timelineController?.videoHeight ?: 0
    }

    private fun getBgVideoWidth4Sky(): Int {
        return timelineController?.videoWidth ?: 0
    }

    /**
     * timeline 参数“音频”相关
     */
    private fun getSkyAudioParams(): SkyAudioParams? {
        return timelineController?.timeline?.audioParams
    }

    /**
     * timeline 参数——帧率
     */
    private fun getVideoFPS(): Double {
        // Falls back to 30.0 when there is no controller, timeline or video params.
        val skyVideoParams = timelineController?.timeline?.videoParams ?: return 30.0
        return skyVideoParams.frameRate
    }

    /**
     * 添加特效
     */
    fun addEffect(timeline: EditTimeline, effectItem: EffectItem, liveData: MutableLiveData<EffectContext>?) {
        // 输入素材类型
        var inputType: Int = 0
        // The first input's type sets inputType: image kinds give 1, video kinds give 2, and any
        // other type or an empty list gives 0. For example, "segmentimage" gives inputType 1 and
        // cutoutStatus 1, while "video" gives 2 and 0.
        when (effectItem.inputList?.firstOrNull()?.type) {
            "image", "multi_image", "segmentimage", "headsegmentimage", "catdogsegment" -> inputType = 1
            "video", "multi_video", "resource" -> inputType = 2
        }

        val cutoutStatus = when (effectItem.inputList?.firstOrNull()?.type) {
            // 抠图类型才需要配置抠图类型
            "segmentimage",
            "headsegmentimage",
            "catdogsegment" -> 1
            else -> 0
        }

        // The input path is left null; the effect is built from the item, the input type and the
        // cutout status alone.
        val effectConfig = EffectConfig.Builder()
            .setInputPath(null)
            // 素材类型
            .setInputType(inputType)
            // 特效of素材
            .setEffectItem(effectItem)
            // 抠图状态
            .setCutoutStatus(cutoutStatus)
            .build()


        // Only slow effect types show the loading flag; the result clears it.
        if (editSession != null && isTimeConsuming2AddEffect(effectConfig)) {
            showAddEffectLoading.value = true
        }
        // Without a session the whole chain is skipped and nothing is posted. The work runs on IO,
        // and results are observed on the main thread because LiveData.value must be set there.
        autoClear(editSession?.addEffect(timeline, effectConfig)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ effectContext ->
                showAddEffectLoading.value = false
                // A null context posts nothing to the caller's LiveData, but the loading flag has
                // already been cleared.
                if (effectContext != null) {
                    liveData?.value = effectContext
                } else {
                    Logger.e(TAG, "addEffect fail", null)
                }
            }, { e ->
                Logger.e(TAG, "addEffect fail", e)
                showAddEffectLoading.value = false
            })
        )
    }

    /**
     * 是否是耗时的添加操作
     */
    private fun isTimeConsuming2AddEffect(effectConfig: EffectConfig?): Boolean {
        // Type names match case-insensitively; any non-empty sky, hair, clothes, comic or cartoon
        // field also counts as slow, and an item with no inputs is not slow.
        return effectConfig?.item?.inputList?.getOrNull(0)?.run {
            "segmentimage".equals(type, true) ||
                    "headsegmentimage".equals(type, true) ||
                    "catdogsegment".equals(type, true) ||
                    !TextUtils.isEmpty(sky) ||
                    !TextUtils.isEmpty(hair) ||
                    !TextUtils.isEmpty(clothes) ||
                    !TextUtils.isEmpty(comic) ||
                    !TextUtils.isEmpty(cartoon)
        } ?: false
    }

    /**
     * 删除特效
     */
    fun removeEffect(timeline: EditTimeline, effectWrapper: EffectWrapper?, liveData: MutableLiveData<List<EffectWrapper>>) {

        // A null wrapper posts null at once, so the observer still gets a completion.
        if (null == effectWrapper) {
            liveData.postValue(null)
            return
        }

        // Runs on IO. A thrown exception is logged and swallowed, and the list with the wrapper is
        // posted afterwards, whether or not a session existed.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                editSession?.removeEffect(timeline, effectWrapper)
            } catch (e: Exception) {
                Logger.e(TAG, "removeEffect() failed to remove effect.", e)
            }

            // 始终成功
            liveData.postValue(listOf(effectWrapper))
            return@launch
        }
    }

    /**
     * 批量删除特效
     */
    fun removeEffects(effectItems: List<EffectWrapper>) {
        // Nothing runs and nothing is posted when there is no timeline controller or the list is
        // empty.
        val timeline = timelineController
        if (timeline != null && effectItems.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    editSession?.removeEffects(timeline, effectItems)
                } catch (e: Exception) {
                    Logger.e(TAG, "removeEffects() failed to remove effect.", e)
                }
                // 始终成功
                removeEffectsResult.postValue(effectItems)
                return@launch
            }
        }
    }

    /**
     * 移动特效轨道
     *
     * @param trackName 轨道名称
     */
    fun moveProTrackIndex(timeline: EditTimeline, trackName: String?) = editSession?.moveProTrack(timeline, trackName)

    /**
     * 保存自定义特效配置
     *
     * @return true 保存成功
     */
    fun saveCustomEffect(): Boolean {
        // Returns false when the controller or its timeline is missing, or when there is no
        // session.
        val timeline = timelineController
        return if (timeline?.timeline != null) {
            editSession?.saveCustomEffect() ?: false
        } else {
            false
        }
    }

    /**
     * 恢复自定义特效配置
     */
    fun restoreCustomEffect() {
        val timeline = timelineController
        // Does nothing unless both a timeline and a session exist.
        timeline?.timeline?.let { skyTimeline ->
            editSession?.restoreCustomEffect(skyTimeline)
        }
    }

    /**
     * Releases the cache entry acquired or registered in init; onCleared calls this only after
     * init has set proVideoOptions.
     */
    fun popTimelineUse() {
        TimelineControllerCache.release(getInputResourcePath())
    }

    /**
     * 更新特效
     */
    fun updateEffect(timeline: EditTimeline, effectWrapper: EffectWrapper?) {
        // Runs on IO; a failed or skipped update is only logged at debug level.
        viewModelScope.launch(Dispatchers.IO) {
            if (editSession?.updateEffectTransform(timeline, effectWrapper) != true) {
                Logger.d(TAG, "updateEffect() failed to updateEffectTransform.")
            }
        }
    }

    /**
     * 根据配置信息获取视频导出参数
     */
    fun getExportEncodingParams(): SkyEncodingParams {
        // Each field takes the output config value first, then a timeline value, then a fixed
        // default.
        val skyEncodingParams = SkyEncodingParams()

        val videoOutputBean = proVideoOptions.videoOutputBean

        // 设置码率
        val bps = videoOutputBean.bps
        // bps is multiplied by 1000, so 4000 becomes 4,000,000; zero or a negative value gives
        // 2,000,000.
        skyEncodingParams.videoBitRate = if (bps > 0) bps * 1000L else 2000000L

        val skyVideoParams = SkyVideoParams()

        // 设置帧率
        val fps = videoOutputBean.fps
        // Precedence is output fps, then timeline frame rate, then 30.0. For example, fps 0 with a
        // 25.0 timeline gives 25.0.
        skyVideoParams.frameRate = when {
            fps > 0 ->  fps.toDouble()
            getVideoFPS() > 0 -> getVideoFPS()
            else -> 30.0
        }

        // 设置视频模式
        var scaleMode = videoOutputBean.scaleMode
        // A scale mode of zero or less is replaced by 1.
        skyVideoParams.scaleMode = if (scaleMode > 0) scaleMode else 1

        // 获取导出视频的宽度
        skyVideoParams.width = videoOutputBean.width
        // Width falls back to the timeline video width, then to 544; height does the same with
        // 960. For example, width 0 with no controller gives 544.
        if (skyVideoParams.width <= 0) {
            skyVideoParams.width = getBgVideoWidth4Sky()
            if (skyVideoParams.width <= 0) {
                skyVideoParams.width = 544
            }
        }
        // 获取导出视频的高度
        skyVideoParams.height = videoOutputBean.height
        if (skyVideoParams.height <= 0) {
            skyVideoParams.height = getBgVideoHeight4Sky()
            if (skyVideoParams.height <= 0) {
                skyVideoParams.height = 960
            }
        }

        // Hardware encoding is used unless the options ask for the software encoder.
        skyEncodingParams.isVideoHardencode = !proVideoOptions.isUseSoftwareEncoder
        skyEncodingParams.videoParams = skyVideoParams

        // 设置音频参数
        skyEncodingParams.audioParams = getSkyAudioParams() ?: SkyAudioParams().also {
            it.channelCount = 2
            it.sampleRate = 44100
            it.format = 1
        }

        return skyEncodingParams
    }

    /**
     * 将基础的配置和过程中产生的资源进行打包，生成文件存储到本地
     */
    fun exportSaveConfAndZip(timeline: EditTimeline, effectResultVideoPath: String, liveData: MutableLiveData<ProEditExportParam>) {
        // The flag blocks a second export while one is running. cancelExportSaveConfAndZip clears
        // it and cancels the running coroutine, so a new call can then start.
        if (isExportingConf) {
            Logger.i(TAG, "exportSaveConfAndZip() is running. no need to repeat.")
            return
        }
        isExportingConf = true

        // Starts on the main thread and moves the session export to IO. An exception or a missing
        // session yields null, which is still delivered to liveData.
        exportConfJob = viewModelScope.launch {

            val exportConfParams = withContext(Dispatchers.IO) {
                var exportConf: ProEditExportParam? = null
                try {
                    exportConf = editSession?.exportSaveConfAndZip(timeline)
                } catch (e: Exception) {
                    Logger.e(TAG, "exportSaveConfAndZip() failed. ", e)
                }
                return@withContext exportConf
            }

            // The result video path is attached only when the export produced params.
            exportConfParams?.let {
                it.effectResultVideoPath = effectResultVideoPath
            }

            // If the job is cancelled during the IO step, withContext throws
            // CancellationException, so these two lines never run and the cancel method clears the
            // flag instead.
            liveData.value = exportConfParams
            isExportingConf = false
        }
    }

    fun zipProMaterialPkg(effectWrapper: EffectWrapper?): String? {
        return zipProMaterialPkg()
    }

    fun zipProMaterialPkg(): String? {
        return editSession?.zipProMaterialPkg()
    }

    /**
     * 获取特效上下文
     *
     * @param effectWrapper 特效子项信息
     */
    fun getEffectContext(effectWrapper: EffectWrapper?): EffectContext? {
        // Looks the effect up by the wrapper's skyEffectTrackId; a null wrapper passes a null id
        // to the session.
        return editSession?.getEffectContext(effectWrapper?.skyEffectTrackId)
    }

    /**
     * 获取所有特效
     */
    fun getAllEffectContext(): List<EffectContext>? {
        return editSession?.allEffects
    }

    /**
     * 获取uiInfo
     */
    fun getUiInfoMap(): MutableMap<String, UIInfoConf?> {
        val uiInfoMap = HashMap<String, UIInfoConf?>()
        // The single entry is keyed by the absolute of-effect path and may hold null when
        // uiinfo.conf failed to parse; !! throws if that path cannot be resolved.
        uiInfoMap[getOfEffectFilepath()!!] = uiInfoConf
        return uiInfoMap
    }

    /**
     * 取消保存配置
     */
    fun cancelExportSaveConfAndZip() {
        exportConfJob?.cancel()
        isExportingConf = false
    }

    /**
     * 是否正在导出基础配置
     */
    fun isExportingConf(): Boolean? {
        return isExportingConf
    }

    /**
     * 是否正在导出视频
     */
    fun isExportingVideo(): Boolean? {
        // Recomputed from exportVideoStatus on every call, so it is true only while the status is
        // EXPORT_PRE or EXPORT_PROGRESS.
        isExportingVideo = false
        if (exportVideoStatus == ExportStatus.EXPORT_PRE || exportVideoStatus == ExportStatus.EXPORT_PROGRESS) {
            isExportingVideo = true
        }

        return isExportingVideo
    }

    /**
     * The isInitialized check keeps a ViewModel that never ran init from throwing on the lateinit
     * field. Disposing drops any addEffect result still pending. The session is not closed here.
     */
    public override fun onCleared() {
        super.onCleared()
        if (this::proVideoOptions.isInitialized) popTimelineUse()
        disposableList.forEach {
            it.dispose()
        }
    }

    /**
     * 视频制作点击上报
     */
    fun reportMakeClick() {
        // 上报视频高级编辑制作点击事件
        val params = HashMap<String, String>()
        // Counts effects per effType, skipping entries without an item. For example, two effects
        // of one type and one of another give values "2" and "1".
        editSession?.allEffects?.filter {
            it?.config?.item != null
        }
            ?.groupBy { it.config.item.effType }
            ?.forEach { (k, v) ->
                params[k] = v.size.toString()
            }
        // A second event follows with the material id and name, tagged as coming from pro_edit.
        BiReporter.getInstance().report("ProEditMakeClick", "", params)

        val map2 = HashMap<String, String>()
        map2["material_id"] = proVideoOptions.materialId
        map2["material_name"] = proVideoOptions.materialName
        map2["from"] = "pro_edit"
        map2["sdkEngine"] = "1"
        BiReporter.getInstance().report("MaterialLocalVideoSaveBtnClick", "", map2)
    }

    /**
     * 视频制作成功（导出的）上报
     */
    fun reportMakeSuccess() {
        // 素材ID、素材名称、制作引擎、路径
        val params = HashMap<String, String>()
        // Reads proVideoOptions, so init must have run before this is reported.
        params["material_id"] = proVideoOptions.materialId
        params["material_name"] = proVideoOptions.materialName
        params["sdkEngine"] = "1"
        params["from"] = "pro_edit"
        BiReporter.getInstance().report("MaterialLocalVideoEditResultSuccess", "", params)
    }
}
