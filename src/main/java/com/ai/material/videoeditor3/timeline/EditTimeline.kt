/*
 * Builds and edits a SkyMedia timeline for the video editor. createTimeline must run first,
 * because it sets the lateinit timeline that every other member reads. It fills that timeline in
 * one of two ways: by loading project JSON against inputResPath, or, when that JSON is empty, by
 * building tracks, clips, transitions and effects from a TimelineConfig through
 * applyTimelineConfig and createTrack. Each effect built from config gets a descriptor from
 * effectDescriptorWithMerged, then video inputs, avatar settings and face landmark data. Later
 * calls swap resources or refresh effects found by name, using collectEffects to reach effects at
 * timeline, track and clip level.
 */
package com.ai.material.videoeditor3.timeline

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.google.gson.Gson
import com.venus.Venus.VN_FaceFrameData
import com.venus.Venus.VN_FaceFrameDataArr
import com.venus.Venus2.VN2_FaceFrameDataArr
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.timeline.EffectBean
import com.yy.bi.videoeditor.pojo.timeline.EffectVideoBean
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.timeline.TrackBean
import com.yy.bi.videoeditor.pojo.uiinfo.FaceMeshConfig
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.bi.videoeditor.utils.recycle
import com.yy.bi.videoeditor.utils.FileUtils
import com.yy.skymedia.SkyApi
import com.yy.skymedia.SkyAudioClip
import com.yy.skymedia.SkyClip
import com.yy.skymedia.SkyEffect
import com.yy.skymedia.SkyEffectDescriptor
import com.yy.skymedia.SkyInputItem
import com.yy.skymedia.SkyOFWrapper
import com.yy.skymedia.SkyRect
import com.yy.skymedia.SkyResource
import com.yy.skymedia.SkyTimeRange
import com.yy.skymedia.SkyTimeline
import com.yy.skymedia.SkyTrack
import com.yy.skymedia.SkyTransition
import com.yy.skymedia.SkyTransitionDescriptor
import com.yy.skymedia.SkyVideoClip
import com.yy.skymedia.SkyVideoParams
import java.io.File
import com.dralavo.log.Logger

/**
 * Owns one SkyTimeline at a time; inputResPath is the root that relative resource paths resolve
 * against, and cacheDir is handed to the SkyTimeline constructor.
 */
class EditTimeline(
    val inputResPath: String,
    private val cacheDir: String,
) {
    // 视频输出的宽
    val videoWidth: Int
        get() = timeline.videoParams.width

    // 视频输出的高
    val videoHeight: Int
        get() = timeline.videoParams.height


    /**
     * Assigned only by createTimeline; every method that walks tracks, clips or effects depends on
     * it being set.
     */
    lateinit var timeline: SkyTimeline

    fun needClip(): Boolean {
        return false
    }

    /**
     * Copies external inputs into the resource folder, then runs the afterPrepare hook, in that
     * order.
     */
    fun prepareResources() {
        copyResourcesIfNeeded()
        afterPrepare()
    }


    /**
     * Walks every input of every effect from collectEffects and copies each qualifying resource
     * into inputResPath so the project no longer points outside its folder. An input is skipped
     * when it is null, has no resource path, already lies under inputResPath, or reports its
     * resource as unavailable.
     */
    fun copyResourcesIfNeeded() {
        collectEffects().forEach { effect ->
            effect.inputList?.let { inputList ->
                for (i in 0 until inputList.numberOfItems()) {
                    val input: SkyInputItem? = effect.inputList.getItemAt(i)
                    if (input == null) continue
                    val oldPath = input.resource?.path
                    if (oldPath == null) continue
                    if (!isOutsideInputDir(oldPath)) continue
                    if (!input.resource.isAvailable) continue
                    if (isVideoPath(oldPath) && needClip()) {
                        Logger.i("TimelineController", "isVideoPath and needClip $oldPath")
                    } else if (isAudioPath(oldPath) && needClip()) {
                        Logger.i("TimelineController", "isAudioPath and needClip $oldPath")
                    } else {
                        Logger.i("TimelineController", "otherResPath, try copy. $oldPath")
                        // The new path is computed first and the file copied there; the input is
                        // then repointed while keeping its existing trim range, and the list is
                        // committed after each replaced item.
                        val newPath = copyToExternal(oldPath)
                        FileUtils.copyFile(oldPath, newPath)
                        input.setAsResource(SkyResource(newPath), input.trimRange)
                        effect.inputList.commit()
                    }
                }
            }
        }
    }

    /**
     * Produces a unique target under inputResPath/external by prefixing the current milliseconds,
     * e.g. /sd/a/b.png becomes <inputResPath>/external/1700000000000_b.png; it only builds the
     * path and creates nothing on disk.
     */
    fun copyToExternal(oldPath: String): String {
        val file = File(oldPath)
        val newPath = "external${File.separator}${System.currentTimeMillis()}_${file.name}"
        return File(inputResPath, newPath).absolutePath
    }

    fun afterPrepare() {

    }

    /**
     * 创建转场描述
     *
     * @param effectPath  转场目录路径
     * @param type          类型
     * @param ofParams      参数
     * @param duration
     * @param beforeClipScale
     * @param afterClipScale
     * @return
     */
    fun createTransitionDescriptor(
        effectPath: String,
        type: Int,
        ofParams: HashMap<String, Any?>?,
        duration: Long,
        beforeClipScale: Float,
        afterClipScale: Float
    ): SkyTransitionDescriptor {
        // Packs the transition's path and type into the params map; ofParam is added only when the
        // caller supplies it, so a null ofParams leaves that key absent.
        val params = HashMap<String, Any?>()
        params["effectPath"] = effectPath
        params["type"] = type
        ofParams?.also {
            params["ofParam"] = it
        }

        val transitionDescriptor = SkyTransitionDescriptor()
        // All transitions built here use the Orange transition class from SkyApi; duration and
        // both clip scales are copied straight from the arguments.
        transitionDescriptor.effectClassName = SkyApi.OrangeTransitionClassName
        transitionDescriptor.duration = duration
        transitionDescriptor.afterClipScale = afterClipScale
        transitionDescriptor.beforeClipScale = beforeClipScale
        transitionDescriptor.params = params

        return transitionDescriptor
    }

    /**
     * Attaches a transition after the given clip, with defaults of type 1, duration 1 and a scale
     * of 1.0 on both sides.
     */
    fun createTransition(
        skyClip: SkyClip, effectPath: String, type: Int = 1,
        ofParams: HashMap<String, Any?>? = null,
        duration: Long = 1,
        beforeClipScale: Float = 1.0f,
        afterClipScale: Float = 1.0f
    ): SkyTransition {

        val transitionDescriptor = createTransitionDescriptor(
            effectPath,
            type,
            ofParams,
            duration,
            beforeClipScale,
            afterClipScale
        )

        return skyClip.setTransitionAfter(transitionDescriptor)
    }

    // 替换name对应的视频、图片资源
    fun reloadResource(
        replaceNames: List<String>, filePath: String,
        iStartTimeMS: Long = -1,
        iEndTimeMS: Long = -1,
        rect: SkyRect = SkyRect(0.0, 0.0, 1.0, 1.0),
        width: Int = 0,
        height: Int = 0
    ) {
        // Each name is looked up on the whole timeline; objects that are missing or whose
        // objectType is not 2 are skipped silently.
        replaceNames.forEach { skyObjectName ->
            val obj = timeline.findObjectByName(skyObjectName)
            if (obj == null || obj.objectType != 2) {
                return@forEach
            }
            val clip = obj as? SkyClip
            // The time range comes from timeRange, so the default -1 arguments give a start of 0.0
            // and an end of -1.0.
            clip?.updateResource(SkyResource(filePath), timeRange(iStartTimeMS, iEndTimeMS))
            if (clip is SkyVideoClip) {
                // Only video clips take the crop rect and size; the default rect spans the full
                // frame from 0 to 1 on both axes.
                clip.setCropRect(rect)
                clip.resize(width, height, 1)
                Logger.i("TimelineController", "reload SkyVideoClip = $skyObjectName")
            }
        }
    }

    fun reloadFilterResByName(
        replaceNames: List<String>, filePath: String,
        iStartTimeMS: Long = -1,
        iEndTimeMS: Long = -1,
        rect: SkyRect = SkyRect(0.0, 0.0, 1.0, 1.0),
        width: Int = 0,
        height: Int = 0
    ) {
        // An empty name list returns before the effects are collected.
        if (replaceNames.isEmpty()) {
            return
        }
        // Effects are collected once and reused for every name; for each name the first input, in
        // collectEffects order, whose name matches wins.
        val skyAllEffect = collectEffects();
        replaceNames.forEach { name ->
            var rightEffect: SkyEffect? = null
            var rightInputItem: SkyInputItem? = null
            for (effect in skyAllEffect) {
                // rightEffect tracks the effect being scanned, so when the loop breaks on a match
                // it holds the effect that owns the found input.
                rightEffect = effect
                val inputList = effect.inputList
                if (inputList != null) {
                    for (i in 0 until inputList.numberOfItems()) {
                        if (name == inputList.getItemAt(i)?.name) {
                            rightInputItem = inputList.getItemAt(i)
                            break
                        }
                    }
                }
                if (rightInputItem != null) {
                    break
                }
            }
            rightInputItem?.let {
                // The matched input is repointed, cropped and resized, and only its owning
                // effect's input list is committed; a name with no match only logs a warning.
                it.setAsResource(SkyResource(filePath), timeRange(iStartTimeMS, iEndTimeMS))
                it.cropRect = rect
                it.resize(width, height, 1)
                rightEffect?.inputList?.commit()
                Logger.i("TimelineController", "reload reloadFilterResByName success with $name")
            } ?: Logger.w("TimelineController", "reload reloadFilterResByName fail with $name")
        }
    }

    /**
     * Refreshes a filter in a fixed order: reload, randomise the configured params, attach face
     * data from the detect files, then apply avatar settings. It always returns true.
     */
    fun reloadFilter(
        skyFilter: SkyEffect,
        modificationCollector: ModificationCollector,
        entranceUIInfoConf: UIInfoConf?
    ): Boolean {
        skyFilter.reload()
        applyRandomFilterParams(skyFilter, entranceUIInfoConf)
        val faceDetectFiles = collectFaceDetectFiles(modificationCollector, entranceUIInfoConf)
        applyFaceFrameData(skyFilter, faceDetectFiles)
        applyAvatarConfig(skyFilter, entranceUIInfoConf?.facemeshConfig)
        return true
    }

    fun applyRandomFilterParams(effect: SkyEffect, entranceUIInfoConf: UIInfoConf?) {
        // Runs only when the UI config names at least one random parameter, either the single key
        // or the list.
        if (entranceUIInfoConf != null &&
            (entranceUIInfoConf.randomFilterParam != null || !entranceUIInfoConf.randomFilterParams.isNullOrEmpty())
        ) {
            // The filter's own settings live under the ofParam key of the effect params; if that
            // map is missing or empty nothing changes.
            val ofParams = effect.params
            @Suppress("UNCHECKED_CAST")
            val filterParam = ofParams["ofParam"] as MutableMap<String, Any?>?

            if (filterParam != null && !filterParam.isEmpty()) {
                // One value from 0 to 99 is drawn and written to every listed key, so all
                // randomised parameters of one reload share the same number.
                val randomValue = (Math.random() * 100).toInt()
                entranceUIInfoConf.randomFilterParam?.takeIf { it.isNotEmpty() }
                    ?.let { filterParam[it] = randomValue }
                entranceUIInfoConf.randomFilterParams?.forEach {
                    filterParam[it] = randomValue
                }
                ofParams["ofParam"] = filterParam
                // The modified map is written back under ofParam and pushed to the effect with
                // updateParams.
                effect.updateParams(ofParams)
            }
        }
    }

    fun applyFaceFrameData(effect: SkyEffect?, faceDetectFiles: List<String>?) {
        if (effect == null) return
        // A null effect or an empty or null file list leaves the effect untouched.
        if (faceDetectFiles == null || faceDetectFiles.isEmpty()) return
        // Since empty lists already returned, this branch means exactly one file; its landmarks
        // are set on the effect's wrapper when detection succeeds.
        if (faceDetectFiles.size <= 1) {
            val faceFrameData = detectFaceData(faceDetectFiles[0])
            if (faceFrameData != null) {
                effect.ofWrapper?.setFaceFrameDataArray(faceFrameData)
            }
        } else {
            // With two or more files no face data is passed, and only a warning is logged.
            Logger.w("TimelineController", "reloadFilter() 暂不支持多张图片的人脸数据传递")
        }
    }

    fun applyAvatarConfig(
        effect: SkyEffect,
        faceMeshConfig: FaceMeshConfig?
    ) {
        // Nothing happens when there is no face-mesh config; when there is one, the effect is
        // reloaded even if it has no wrapper to receive the avatar info.
        faceMeshConfig?.let { config ->
            effect.ofWrapper?.let { wrapper ->
                val avatarInfo = SkyOFWrapper.AvatarInfo()
                // All three avatar paths are resolved against inputResPath before being handed to
                // the wrapper.
                avatarInfo.imagePath = config.avatarImagePath.absPath()!!
                avatarInfo.modelPath = config.avatarModelPath.absPath()!!
                avatarInfo.outputFilePath = config.avatarOutputFile.absPath()!!
                wrapper.setAvatarInfo(avatarInfo)
            }
            effect.reload()
        }
    }

    /**
     * Copies each face of a VN2 landmark result field by field into the VN format; faceCount takes
     * facesNum while the array length follows facesArr, so the two come from separate source
     * fields.
     */
    fun convertFaceData(arr: VN2_FaceFrameDataArr): VN_FaceFrameDataArr {
        val arr2 = VN_FaceFrameDataArr()
        arr2.faceCount = arr.facesNum
        arr2.faceItemArr = Array(arr.facesArr.size) { i ->
            VN_FaceFrameData().also {
                it.facePoints = arr.facesArr[i].faceLandmarks
                it.faceScores = arr.facesArr[i].faceLandmarkScores
                it.faceRect = arr.facesArr[i].faceRect
                it.faceLandmarksNum = arr.facesArr[i].faceLandmarksNum
                it.scores = arr.facesArr[i].faceScore
                it.closeLeftEye = arr.facesArr[i].closeLeftEye
                it.closeRightEye = arr.facesArr[i].closeRightEye
                it.blinkLeftEye = arr.facesArr[i].blinkLeftEye
                it.blinkRightEye = arr.facesArr[i].blinkRightEye
                it.openMouth = arr.facesArr[i].openMouth
                it.shakeHead = arr.facesArr[i].shakeHead
                it.nodHead = arr.facesArr[i].nodHead
                it.openCloseMouth = arr.facesArr[i].openCloseMouth
                it.smileScore = arr.facesArr[i].smileScore
                it.faceYaw = arr.facesArr[i].faceYaw
            }
        }
        return arr2
    }

    /**
     * 删除滤镜、特效、其他类型
     */
    fun removeEffect(effect: SkyEffect?): Unit? {
        // Detaches the effect from whatever holds it and returns null when no effect is given.
        return effect?.removeFromOwner()
    }

    fun destroy() {
        // Forwards to the SkyTimeline's destory call, so createTimeline must have run first.
        timeline.destory()
    }

    // 设置视频输出宽高参数参数
    fun applyTimelineConfig(
        timeline: SkyTimeline,
        timelineConfig: TimelineConfig,
    ) {
        // Output size, frame rate and scale mode are set before any track is added.
        val skyVideoParams = SkyVideoParams()
        timelineConfig.videoParams.also {
            skyVideoParams.width = it.width
            skyVideoParams.height = it.height
            skyVideoParams.frameRate = it.frameRate
            skyVideoParams.scaleMode = it.scaleMode
        }
        timeline.videoParams = skyVideoParams

        // createTrack appends to the timeline property, which createTimeline sets to the same
        // object it passes in here.
        timelineConfig.trackList?.forEach { trackBean ->
            createTrack(trackBean)
            Logger.i(
                "TimelineController",
                "add Track to TimeLine, track_name=${trackBean.name}"
            )
        }

        // Timeline-level effects are added only when their path resolves to an existing regular
        // file; others are skipped without a log.
        timelineConfig.effectList?.forEach { effectBean ->
            val absPath = effectBean?.path.absPath()
            if (absPath.isNullOrEmpty()) return@forEach
            if (!File(absPath).run { exists() && isFile }) return@forEach

            val effect = timeline.addEffect(effectDescriptorWithMerged(absPath, effectBean))
            effect?.apply {
                this.setName(effectBean.name)
                applyAvatarConfig(this, effectBean.faceMeshConfig)
                // Face detect file names are resolved against inputResPath before face data is
                // applied.
                val faceFrameFiles = effectBean.faceDetectFiles?.mapTo(ArrayList()) { it.absPath()!! }
                applyFaceFrameData(this, faceFrameFiles)
                Logger.i(
                    "TimelineController",
                    "add Effect to TimeLine, effect_name=${effectBean.name}"
                )
            }
        }
    }

    fun createTrack(
        trackBean: TrackBean,
    ): SkyTrack? {
        // Track type 1 is a muted video track, 2 an audio track and 3 an unmuted video track; any
        // other type creates nothing and returns null.
        val skyTrack = when (trackBean.type) {
            1 -> timeline.appendVideoTrack().apply {
                setMute(true)
            }

            2 -> timeline.appendAudioTrack()
            3 -> timeline.appendVideoTrack().apply {
                setMute(false)
            }

            else -> null
        }
        skyTrack ?: return null
        skyTrack.setName(trackBean.name)
        val skyClipList = ArrayList<SkyClip?>()

        // add clips
        val clipList = trackBean.clipList
        if (!clipList.isNullOrEmpty()) {
            for (clipBean in clipList) {
                val resPath = clipBean.path.absPath()
                if (resPath.isNullOrEmpty()) continue
                // Clips whose resolved path is empty or not an existing regular file are skipped.
                if (!File(resPath).run { exists() && isFile }) continue  // file not exist ignore
                val skyClip = skyTrack.appendClip(
                    SkyResource(resPath),
                    timeRange(clipBean.trimStartTimeMs, clipBean.trimEndTimeMs)
                )
                skyClip ?: return null
                clipBean.startTimeMs.let {
                    // A positive start is converted to seconds and the clip moved there, e.g. 2500
                    // ms places it at 2.5 s; zero or less keeps the clip where appendClip put it.
                    if (it > 0) { // if not add to last
                        skyTrack.placeClip(skyClip, it / 1000.0, 1)
                    }
                }
                skyClip.setName(clipBean.name)
                // add volume
                if (skyClip is SkyAudioClip) {
                    // Volume is stored as a percentage in the bean, so 80 becomes 0.8.
                    skyClip.volume = clipBean.volume / 100.0
                } else if (skyClip is SkyVideoClip) {
                    skyClip.volume = clipBean.volume / 100.0
                }

                // add effect
                val effectList = clipBean.effectList
                if (!effectList.isNullOrEmpty()) {
                    for (effectBean in effectList) {
                        val absPath = effectBean?.path.absPath()
                        if (absPath.isNullOrEmpty()) continue
                        if (!File(absPath).run { exists() && isFile }) continue

                        val skyEffect = skyClip.addEffect(
                            effectDescriptorWithMerged(absPath, effectBean)
                        )
                        skyEffect?.let {
                            it.setName(effectBean.name)
                            // Each clip effect gets its video inputs, avatar config and face data,
                            // in that order, right after it is named.
                            applyVideoInputs(it, effectBean.videoList)
                            applyAvatarConfig(it, effectBean.faceMeshConfig)
                            val faceFrameFiles =
                                effectBean.faceDetectFiles?.mapTo(ArrayList()) { it.absPath()!! }
                            applyFaceFrameData(it, faceFrameFiles)

                            Logger.i(
                                "TimelineController",
                                "add Effect to Clip , effect_name=${effectBean.name}"
                            )
                        }
                    }
                }

                // Only clips that made it this far are listed, so transition indexes count added
                // clips rather than entries in the bean.
                skyClipList.add(skyClip)
                Logger.i("TimelineController", "add Clip to Track , name=${clipBean.name}")
            }
        }

        // add transition
        if (skyClipList.isNotEmpty()) {
            val transEffectList = trackBean.transEffectList
            transEffectList?.forEach {
                // The transition's index picks a clip from the added list and the transition is
                // placed after that clip with createTransition's defaults.
                val clip = skyClipList[it.index]
                val resPath = it.path.absPath()
                if (resPath.isNullOrEmpty()) return@forEach
                if (!File(resPath).run { exists() && isFile }) return@forEach
                createTransition(clip!!, resPath)
                Logger.i(
                    "TimelineController",
                    "add transEffect to Track , trans_name=${it.name}"
                )
            }
        }

        // add Effect
        trackBean.effectList?.forEach { effectBean ->
            val absPath = effectBean?.path.absPath()
            if (absPath.isNullOrEmpty()) return@forEach
            if (!File(absPath).run { exists() && isFile }) return@forEach

            // Track-level effects follow the same path check and post-setup as clip effects.
            val effect = skyTrack.addEffect(
                effectDescriptorWithMerged(absPath, effectBean)
            )
            effect?.run {
                this.setName(effectBean.name)
                applyVideoInputs(this, effectBean.videoList)
                applyAvatarConfig(this, effectBean.faceMeshConfig)
                val faceFrameFiles =
                    effectBean.faceDetectFiles?.mapTo(ArrayList()) { it.absPath()!! }
                applyFaceFrameData(this, faceFrameFiles)

                Logger.i(
                    "TimelineController",
                    "add Effect to Track , effect_name=${effectBean.name}"
                )
            }
        }
        return skyTrack
    }

    fun applyVideoInputs(
        effect: SkyEffect,
        videoList: List<EffectVideoBean>?
    ) {
        // A null or empty list leaves the effect's inputs unchanged.
        if (videoList == null || videoList.isEmpty()) return

        videoList.let { videoBeans ->
            val inputList = effect.inputList
            inputList?.let {
                // Slot 0 stays the user input and the videos fill slots 1 to n, so two videos make
                // the list three long.
                it.ensureNumber(1 + videoBeans.size) // 扩展到需要的输入数量
                it.getItemAt(0)?.setAsUser()
                videoBeans.forEachIndexed { index, videoBean ->
                    it.getItemAt(1 + index)?.setName(videoBean.name)
                    it.getItemAt(1 + index)?.setAsResource(
                        SkyResource(videoBean.videoPath.absPath()!!),
                        timeRange(videoBean.startTime, videoBean.endTime)
                    )
                }
                // The edits take effect only after this commit.
                it.commit() // 提交更改
            }
        }
    }

    /**
     * @param skyTimeline        工程json timeline
     * @param timelineConfig    工程json以外的配置
     */
    fun createTimeline(
        skyTimeline: SkyTimelineJSON?,
        timelineConfig: TimelineConfig?,
    ): SkyTimeline {
        // A fresh SkyTimeline replaces any earlier one each time this runs.
        timeline = SkyTimeline(cacheDir)
        // Non-empty project JSON takes priority and the config is ignored; otherwise the config,
        // if any, builds the timeline, and with neither the timeline stays empty.
        if (skyTimeline?.skyTimelineJSON.isNullOrEmpty()) {
            timelineConfig?.let { applyTimelineConfig(timeline, timelineConfig) }
        } else {
            timeline.loadFromJson(skyTimeline?.skyTimelineJSON, inputResPath)

        }
        return timeline
    }

    fun collectFaceDetectFiles(
        modificationCollector: ModificationCollector,
        conf: UIInfoConf?
    ): ArrayList<String>? {
        val srcFiles: MutableList<String?> = ArrayList()
        // Both the single file and the list are gathered; with neither present the result is null
        // rather than an empty list.
        if (conf?.faceDetectFile != null) {
            srcFiles.add(conf.faceDetectFile)
        }
        if (conf?.faceDetectFiles != null) {
            srcFiles.addAll(conf.faceDetectFiles)
        }
        if (srcFiles.isEmpty()) return null
        val result = ArrayList<String>()
        srcFiles.forEach {
            val path = it.absPath()!!
            // Each path is resolved and then swapped for its destination when the collector
            // records a replacement for that source, so user-replaced images are used for
            // detection.
            var dstPath: String? = modificationCollector.findBySrcPath(path)?.dstPath
            if (dstPath == null) dstPath = path
            result.add(dstPath)
        }
        // The log shows the configured source names, not the mapped paths in the result.
        Logger.i("TimelineController", "getFaceDetectFileList() ${srcFiles.joinToString()}")
        return result
    }

    fun collectEffects(): ArrayList<SkyEffect> {
        val effectList = ArrayList<SkyEffect>()
        // Order is timeline effects first, then for each track its own effects followed by those
        // of its clips; callers that take the first match depend on this order.
        effectList.addAll(timeline.effects)
        timeline.tracks.forEach { skyTrack ->
            effectList.addAll(skyTrack.effects)
            skyTrack.clips.forEach { clip ->
                effectList.addAll(clip.effects)
            }
        }
        return effectList
    }

    fun collectClipNames(): ArrayList<String> {
        val nameList = ArrayList<String>()
        timeline.tracks.forEach { skyTrack ->
            skyTrack.clips.forEach { clip ->
                nameList.add(clip.name)
            }
        }
        return nameList
    }

    // 以下是帮助函数
    fun String?.absPath(): String? {
        return VideoEditOptions.getResAbsolutePath(inputResPath, this)
    }

    /**
     * 裁剪视频起始时间
     */
    fun timeRange(
        iStartTimeMS: Long,
        iEndTimeMS: Long,
    ): SkyTimeRange {
        // Milliseconds become seconds, e.g. 1500 gives 1.5; a non-positive start becomes 0.0 and a
        // non-positive end becomes -1.0.
        val startTimeS = if (iStartTimeMS > 0) iStartTimeMS / 1000.0 else 0.0
        val endTimeTimeS = if (iEndTimeMS > 0) iEndTimeMS / 1000.0 else -1.0
        return SkyTimeRange(
            startTimeS, endTimeTimeS
        )
    }

    fun isOutsideInputDir(oldPath: String): Boolean {
        // A plain string prefix test, so any path that starts with the inputResPath text counts as
        // inside it.
        return !oldPath.startsWith(inputResPath)
    }

    fun isVideoPath(oldPath: String): Boolean {
        val videoExt = arrayOf(
            ".wmv", ".avi", ".asf", ".mpeg", ".mpg", ".rm", ".rmvb", ".ram", ".cpk", ".flv",
            ".mp4", ".3gp", ".mov", ".divx", ".dv", ".vob", ".mkv", ".qt", ".fli", ".flc",
            ".f4v", ".m4v", ".mod", ".m2t", ".swf", ".webm", ".mts", ".m2ts"
        )
        for (str in videoExt) {
            // Matching ignores case, so clip.MP4 counts as video.
            if (oldPath.endsWith(str, true)) return true
        }
        return false
    }

    fun isAudioPath(oldPath: String): Boolean {
        val audioExt = arrayOf(
            ".m4a", ".mp3", ".wma", ".flac", ".ape", ".aac", ".wav", ".ogg", ".alac"
        )
        for (str in audioExt) {
            // Matching ignores case, the same as for video.
            if (oldPath.endsWith(str, true)) return true
        }
        return false
    }

    fun detectFaceData(filePath: String): VN_FaceFrameDataArr? {
        try {
            // Returns null when the file cannot be decoded, when the landmark result has an
            // unknown type, or when any step throws.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(filePath)
            if (bitmap != null) {
                val arr = VeServices.getInstance().getVenus()
                    .getLandmarksV2(bitmap)
                // Both landmark formats end up as VN_FaceFrameDataArr, with VN2 results passed
                // through convertFaceData, and the bitmap is recycled on each of the three result
                // branches.
                if (arr is VN_FaceFrameDataArr) {
                    recycle(bitmap)
                    return arr
                } else if (arr is VN2_FaceFrameDataArr) {
                    val arr2 = convertFaceData(arr)
                    recycle(bitmap)
                    return arr2
                } else {
                    Logger.d(
                        "TimelineController",
                        "getFaceData, getLandmarks() result is not VN_FaceFrameDataArr"
                    )
                    recycle(bitmap)
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.e("TimelineController", "getFaceData failed.", e)
        }
        return null
    }

    fun effectDescriptorWithInputs(
        effectAbsPath: String,
        effectBean: EffectBean?,
    ): SkyEffectDescriptor {
        val skyEffectDescriptor = SkyEffectDescriptor()
        // Without a bean the descriptor gets only type 7, the path and the layout flag, and no
        // time range.
        skyEffectDescriptor.effectClassName = SkyApi.OrangeEffectClassName
        if (effectBean == null) {
            skyEffectDescriptor.params = HashMap<String, Any>().apply {
                put("type", 7)
                put("effectPath", effectAbsPath)
                put("useTrackLayoutAndTransform", true)
            }
            return skyEffectDescriptor
        }

        val timeStart: Long = effectBean.startTimeMs
        val timeDuration = effectBean.duration
        // Start and end are stored in seconds, e.g. start 2000 ms with duration 3000 ms gives 2.0
        // to 5.0; a zero duration leaves the end at -1.0.
        skyEffectDescriptor.timeRange = SkyTimeRange(
            timeStart / 1000.0,
            if (timeDuration > 0L) (timeStart + timeDuration) / 1000.0 else -1.0
        )
        skyEffectDescriptor.params = HashMap<String, Any>().apply {
            put("type", 7)
            put("effectPath", effectAbsPath)
            put("ofParam", effectBean.ofParams)
            put("useTrackLayoutAndTransform", true)
            // Unlike effectDescriptorWithMerged, this version also embeds the input list from
            // buildInputList.
            put("inputList", buildInputList(effectAbsPath, effectBean))
        }
        if (!effectBean.mergedList.isNullOrEmpty()) {
            // A non-empty merged list switches the type to 4 and is stored under cropRect.
            skyEffectDescriptor.params.put("type", 4)
            skyEffectDescriptor.params.put("cropRect", effectBean.mergedList)
        }
        Logger.i("TimelineController", Gson().toJson(skyEffectDescriptor.params))
        return skyEffectDescriptor
    }

    fun effectDescriptorWithMerged(
        effectAbsPath: String,
        effectBean: EffectBean?,
    ) : SkyEffectDescriptor {
        // Builds the descriptor that createTrack and applyTimelineConfig use; its video inputs are
        // not set here but added afterwards by applyVideoInputs.
        val skyEffectDescriptor = SkyEffectDescriptor()
        skyEffectDescriptor.effectClassName = SkyApi.OrangeEffectClassName
        if (effectBean == null) {
            skyEffectDescriptor.params = HashMap<String, Any>().apply {
                put("type", 7)
                put("effectPath", effectAbsPath)
                put("useTrackLayoutAndTransform", true)
            }
            return skyEffectDescriptor
        }

        // The time range follows the same rule as effectDescriptorWithInputs, e.g. start 1000 ms
        // with duration 500 ms gives 1.0 to 1.5 seconds.
        val timeStart: Long = effectBean.startTimeMs
        val timeDuration = effectBean.duration
        skyEffectDescriptor.timeRange = SkyTimeRange(
            timeStart / 1000.0,
            if (timeDuration > 0L) (timeStart + timeDuration) / 1000.0 else -1.0
        )
        skyEffectDescriptor.params = HashMap<String, Any>().apply {
            put("type", 7)
            put("effectPath", effectAbsPath)
            put("ofParam", effectBean.ofParams)
            put("useTrackLayoutAndTransform", true)
        }

        // Type 4 with cropRect is chosen only when the bean has merged entries and no video list.
        if (effectBean.videoList.isNullOrEmpty() && !effectBean.mergedList.isNullOrEmpty()) {
            skyEffectDescriptor.params.put("type", 4)
            skyEffectDescriptor.params.put("cropRect", effectBean.mergedList)
        }

        Logger.i("TimelineController", "parseSkyEffectDescriptor() : ${Gson().toJson(skyEffectDescriptor.params)}")
        return skyEffectDescriptor
    }

    fun buildInputList(
        effectAbsPath: String,
        effectBean: EffectBean,
    ): List<Any?> {
        val file = File(effectAbsPath)
        // When an input config exists, the same list is returned with each map's filePath
        // rewritten in place to an absolute path under the effect's folder; an entry whose file
        // does not exist keeps its original value.
        if (!effectBean.skyEffectInputConf.isNullOrEmpty()) {
            effectBean.skyEffectInputConf.forEach { obj ->
                if (obj is MutableMap<*, *>) {
                    val stringStringMap = obj as MutableMap<String, Any>
                    val effectFolderPath = file.parent
                    val fileName = stringStringMap["filePath"]
                    val absPathName =
                        VideoEditOptions.getResAbsolutePath(effectFolderPath, fileName?.toString())

                    absPathName.let { absPath ->
                        if (absPath.isNullOrEmpty()) return@let
                        if (!File(absPath).run { exists() && isFile }) return@let

                        // 更新路径
                        Logger.i("TimelineController", "path---->$absPath")
                        stringStringMap["filePath"] = absPath
                    }
                }
            }
            return effectBean.skyEffectInputConf
        } else {
            // Otherwise the list is built as the background input, then a video map when videos
            // exist, then the user input when hasUserInput is set.
            val inputList = arrayListOf<Any?>()
            inputList.add("skymedia://background")

            effectBean.videoList?.let { videoList ->
                if (videoList.isNotEmpty()) {
                    inputList.add(buildVideoInputMap(file.parent!!, videoList))
                }
            }

            if (effectBean.hasUserInput) {
                inputList.add("skymedia://user")
            }
            return inputList
        }
    }

    fun buildVideoInputMap(
        parentPath: String,
        videoList: List<EffectVideoBean>,
    ): Map<String, Any> = buildMap {
        // Entries whose file is missing are skipped; all entries write to the same three keys, so
        // the map holds the values from the last entry that has an existing file.
        for (i in videoList.indices) {
            val absPath =
                VideoEditOptions.getResAbsolutePath(parentPath, videoList[i].videoPath)
            if (absPath.isNullOrEmpty()) continue
            if (!File(absPath).run { exists() && isFile }) continue

            // 更新路径
            Logger.i("TimelineController", "path---->$absPath")
            put("beginTime", videoList[i].beginTime)
            put("endTime", videoList[i].endTime)
            put("filePath", absPath)
        }
    }

    companion object {
        // Converts a pixel rect into a rect relative to the given width and height
        fun toSkyRect(rect: Rect?, width: Int, height: Int): SkyRect {
            val skyRect = SkyRect()
            // Converts to fractions of the frame, e.g. left 100, top 50, width 200, height 200 on
            // a 1000x500 frame gives 0.1, 0.1, 0.2, 0.4; a null rect or a zero dimension returns
            // an unmodified SkyRect.
            if (rect != null && width != 0 && height != 0) {
                skyRect.x = rect.left.toDouble() / width
                skyRect.y = rect.top.toDouble() / height
                skyRect.width = rect.width() / width.toDouble()
                skyRect.height = rect.height() / height.toDouble()
            }
            return skyRect
        }
    }

}
