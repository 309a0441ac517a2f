/*
 * Turns an input list, a video input bean and optional UI info into a track-based timeline config
 * plus a resource list that maps generated names to file paths. buildTimeline is the only public
 * entry point. It first sizes the output video, from the merged-video rects or by probing media.
 * It then appends audio tracks for background and resource music, a video track with an optional
 * effect, and audio tracks for effect videos. Each clip or effect gets a random UUID name and a
 * resource entry, and tracks, clips and effects draw numeric ids from one local counter; a shared
 * seenPaths list keeps already registered paths out of the final sub-input sweep.
 */
package com.ai.material.videoeditor3.timeline

import com.ycloud.api.process.MediaProbe
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.timeline.ClipBean
import com.yy.bi.videoeditor.pojo.timeline.EffectBean
import com.yy.bi.videoeditor.pojo.timeline.EffectVideoBean
import com.yy.bi.videoeditor.pojo.timeline.MergedVideoRect
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.timeline.TimelinePojo
import com.yy.bi.videoeditor.pojo.timeline.TrackBean
import com.yy.bi.videoeditor.pojo.uiinfo.MergedVideoConfig
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min

import util.PathNames

/**
 * Converts video editing configuration ([InputBean], [VideoInputBean], [UIInfoConf])
 * into a [ConvertResult] containing a [TimelineConfig] and a [TimelinePojo].
 */
internal class TimelineConverter {

    /**
     * Picked in buildTimeline: MergedVideoEffect when the merged-video config has a count of 2 or
     * more, otherwise NormalEffect. The choice decides whether the effect gets merged rects or a
     * list of effect videos.
     */
    enum class VideoEffectType {
        NormalEffect, MergedVideoEffect
    }

    private val entryCounter = AtomicInteger(0)

    /**
     * Returns a fresh random UUID string on each call. These strings become the names of tracks,
     * clips and effects and the keys of their resource entries.
     */
    private fun generateId(): String = synchronized(this) { UUID.randomUUID().toString() }

    /**
     * May return null. Callers test the result before using it as a file path.
     */
    private fun resolveResPath(inputResPath: String?, resPath: String?): String? =
        VideoEditOptions.getResAbsolutePath(inputResPath, resPath)

    /**
     * Keeps the volume within 0..100 and defaults to full volume, for example 150 gives 100, -5
     * gives 0 and null gives 100.
     */
    private fun clampVolume(volume: Int?): Int =
        if (volume != null) max(0, min(100, volume)) else 100

    /**
     * addPathEntry, addOutputEntry and addSourceEntry have the same body. Each appends one
     * resource entry that maps a single name to a path, and does nothing for a null or empty path
     * or a missing resource list.
     */
    private fun addPathEntry(timeline: TimelinePojo, id: String, path: String?) {
        if (path.isNullOrEmpty()) return
        val resources = timeline.resourceList ?: return
        val entry = TimelinePojo.ResourceBean()
        entryCounter.incrementAndGet()
        entry.names = listOf(id)
        entry.path = path
        resources.add(entry)
    }

    /**
     * Like addPathEntry, but also skips any path already in seen. buildTimeline fills seen with
     * the music, main video and effect paths, so sub-inputs that repeat those files are not
     * registered a second time. This method only reads seen.
     */
    private fun addUniquePathEntry(
        timeline: TimelinePojo, seen: ArrayList<String>, id: String, path: String?,
    ) {
        if (path.isNullOrEmpty()) return
        if (seen.contains(path)) return
        val resources = timeline.resourceList ?: return
        val entry = TimelinePojo.ResourceBean()
        entryCounter.incrementAndGet()
        entry.names = listOf(id)
        entry.path = path
        resources.add(entry)
    }

    private fun addOutputEntry(timeline: TimelinePojo, id: String, path: String?) {
        if (path.isNullOrEmpty()) return
        val resources = timeline.resourceList ?: return
        val entry = TimelinePojo.ResourceBean()
        entryCounter.incrementAndGet()
        entry.names = listOf(id)
        entry.path = path
        resources.add(entry)
    }

    private fun addSourceEntry(timeline: TimelinePojo, id: String, path: String?) {
        if (path.isNullOrEmpty()) return
        val resources = timeline.resourceList ?: return
        val entry = TimelinePojo.ResourceBean()
        entryCounter.incrementAndGet()
        entry.names = listOf(id)
        entry.path = path
        resources.add(entry)
    }

    /**
     * Copies x, y, width and height of each UI rect into a timeline rect, keeping the order; a
     * null input gives null rather than an empty list.
     */
    private fun convertRects(rects: List<MergedVideoConfig.MergedVideoRect>?): ArrayList<MergedVideoRect>? {
        if (rects == null) return null
        val result = ArrayList<MergedVideoRect>(rects.size)
        for (r in rects) {
            val item = MergedVideoRect()
            item.x = r.x
            item.y = r.y
            item.width = r.width
            item.height = r.height
            result.add(item)
        }
        return result
    }

    /**
     * Builds the effect-video list for a normal effect and registers each video in the resource
     * list under its generated name. Returns null when the UI config has no videos.
     */
    private fun buildEffectVideos(
        conf: UIInfoConf?,
        inputResPath: String?,
        tvMaskPathRel: String?,
        timeline: TimelinePojo,
    ): ArrayList<EffectVideoBean>? {
        val videos = conf?.videoConfig?.videos
        if (videos.isNullOrEmpty()) return null

        val tvMaskPath = resolveResPath(inputResPath, tvMaskPathRel)
        val result = ArrayList<EffectVideoBean>()
        for (config in videos) {
            val resolved = resolveResPath(inputResPath, config.filePath)
            // Entries whose path cannot be resolved are dropped. So are entries that resolve to
            // the same file as tvMaskPathRel, which the caller passes as the main video path, so
            // the main video is not added again.
            if (resolved == null) continue
            if (resolved == tvMaskPath) continue
            val bean = EffectVideoBean()
            val name = generateId()
            bean.name = name
            // The stored and registered path prefers videoPath over filePath and is used as given,
            // not the resolved absolute path.
            bean.videoPath = config.videoPath ?: config.filePath
            bean.startTime = config.startTime
            bean.beginTime = config.beginTime
            bean.endTime = config.endTime
            bean.audioEnable = config.audioEnable
            addSourceEntry(timeline, name, bean.videoPath)
            result.add(bean)
        }
        return result
    }

    /**
     * Appends an audio track (type 2) holding one audio clip (type 3) that starts at 0 with normal
     * speed and full volume. inputConfig.trackList must already exist; buildTimeline creates it
     * before any call.
     */
    private fun addAudioTrack(
        inputConfig: TimelineConfig, timeline: TimelinePojo, trackId: Long, clipId: Long, path: String,
    ) {
        val trackList = inputConfig.trackList
        val track = TrackBean()
        track.id = trackId
        track.name = generateId()
        track.type = 2
        track.layerIndex = track.layerIndex++

        val clipList = ArrayList<ClipBean>()
        track.clipList = clipList

        val clip = ClipBean()
        clip.id = clipId
        clip.type = 3
        clip.name = PathNames.prefixOf(path) + generateId()
        clip.path = path
        clip.speed = 1.0f
        clip.volume = 100
        clip.startTimeMs = 0L
        addPathEntry(timeline, clip.name, clip.path)
        clipList.add(clip)

        trackList.add(track)
    }

    /**
     * Build timeline config + timeline from input parameters.
     */
    fun buildTimeline(
        inputList: List<InputBean>,
        videoInputBean: VideoInputBean,
        uiInfoConf: UIInfoConf?,
        inputResPath: String,
    ): ConvertResult {
        // Lists are created up front because the track code appends to them directly and the
        // resource helpers return silently when resourceList is null.
        val timelineConfig = TimelineConfig()
        timelineConfig.trackList = ArrayList()
        timelineConfig.effectList = ArrayList()

        val timeline = TimelinePojo()
        timeline.resourceList = ArrayList()

        var effectType = VideoEffectType.NormalEffect
        val videoConfig = uiInfoConf?.videoConfig
        val mergedVideo = videoConfig?.mergedVideo
        val mergedConfig = mergedVideo?.videoConfig
        var mergedRects: ArrayList<MergedVideoRect>? = null
        // A merged config with a count of 0 or 1 keeps the normal effect path, and mergedRects
        // stays null.
        if (mergedConfig != null && mergedConfig.count >= 2) {
            effectType = VideoEffectType.MergedVideoEffect
            mergedRects = convertRects(mergedConfig.rect)
        }

        val ofParamsMap = HashMap<String, Any>()
        if (uiInfoConf != null) {
            // One random value from 0 to 99 is shared by the single randomFilterParam key and
            // every key in randomFilterParams. The same map instance is later set on the effect.
            val nextValue = (100 * Math.random()).toInt()
            if (!uiInfoConf.randomFilterParam.isNullOrEmpty()) {
                ofParamsMap[uiInfoConf.randomFilterParam] = nextValue
            }
            uiInfoConf.randomFilterParams?.forEach { param ->
                ofParamsMap[param] = nextValue
            }
        }

        val seenPaths = ArrayList<String>()

        // When merged rects exist, the output size comes from the first rect, or 0 if that rect is
        // missing.
        if (uiInfoConf != null && uiInfoConf.videoConfig != null &&
            uiInfoConf.videoConfig.mergedVideo != null &&
            uiInfoConf.videoConfig.mergedVideo.videoConfig != null &&
            uiInfoConf.videoConfig.mergedVideo.videoConfig.rect != null
        ) {
            val rect = uiInfoConf.videoConfig.mergedVideo.videoConfig.rect
            timelineConfig.videoParams.width = rect.getOrNull(0)?.width ?: 0
            timelineConfig.videoParams.height = rect.getOrNull(0)?.height ?: 0
            // The frame rate is probed from the merged-video url when that file exists, otherwise
            // from the main video. It falls back to 30.0 when probing gives no info.
            val resolved = resolveResPath(inputResPath, uiInfoConf.videoConfig.mergedVideo.url)
            val localPath = if (resolved != null && File(resolved).exists()) {
                resolved
            } else {
                resolveResPath(inputResPath, videoInputBean.videoPath)
            }
            val mediaInfo = MediaProbe.getMediaInfo(localPath, false)
            timelineConfig.videoParams.frameRate = mediaInfo?.frameRate ?: 30.0
        }

        // A width still at 0, because there were no merged rects or the first rect had width 0,
        // triggers a probe of the main video. That probe overwrites width, height and frame rate.
        if (timelineConfig.videoParams.width == 0) {
            val mediaInfo = MediaProbe.getMediaInfo(resolveResPath(inputResPath, videoInputBean.videoPath), false)
            timelineConfig.videoParams.width = mediaInfo.width
            timelineConfig.videoParams.height = mediaInfo.height
            timelineConfig.videoParams.frameRate = mediaInfo.frameRate
        }

        // Tracks, clips and effects take their ids from one shared counter
        var nextId = 0L

        // === Background music track ===
        val bgMusicPath = videoInputBean.videoMusic?.bgMusic?.path
        // The background music track takes the first two ids, for example track 0 and clip 1, when
        // music is present.
        if (!bgMusicPath.isNullOrEmpty()) {
            val trackList = timelineConfig.trackList
            val track = TrackBean()
            track.id = nextId++
            track.name = generateId()
            track.type = 2
            track.layerIndex = track.layerIndex++

            val clipList = ArrayList<ClipBean>()
            track.clipList = clipList

            val clip = ClipBean()
            clip.id = nextId++
            clip.type = 3
            clip.name = generateId()
            clip.path = bgMusicPath
            clip.speed = 1.0f
            clip.volume = clampVolume(videoInputBean.videoMusic?.bgMusic?.vol)
            // Recording the path here stops sub-inputs that point at the same music file from
            // getting a second resource entry.
            seenPaths.add(clip.path)
            addPathEntry(timeline, clip.name, clip.path)
            clipList.add(clip)

            trackList.add(track)
        }

        // === Resource music from UIInfoConf ===
        if (uiInfoConf != null && uiInfoConf.musicConfig != null && uiInfoConf.musicConfig.musics != null) {
            uiInfoConf.musicConfig.musics.forEach { config ->
                val musicPath = config.name
                // A music entry whose name equals the background music path is skipped, so the
                // same file does not get two tracks.
                if (!musicPath.isNullOrEmpty() && musicPath != bgMusicPath) {
                    val trackList = timelineConfig.trackList
                    val track = TrackBean()
                    track.id = nextId++
                    track.name = generateId()
                    track.type = 2
                    track.layerIndex = track.layerIndex++

                    val clipList = ArrayList<ClipBean>()
                    track.clipList = clipList

                    val clip = ClipBean()
                    clip.id = nextId++
                    clip.type = 3
                    clip.name = generateId()
                    clip.path = musicPath
                    clip.speed = 1.0f
                    clip.volume = 100
                    // Zero or negative begin times start the clip at 0.
                    clip.startTimeMs = if (config.beginTime > 0) config.beginTime.toLong() else 0L
                    seenPaths.add(musicPath)
                    addPathEntry(timeline, clip.name, clip.path)
                    clipList.add(clip)

                    trackList.add(track)
                }
            }
        }

        // === Main video + effect track + video effect tracks ===
        val effectOutputId: String?
        if (!videoInputBean.videoPath.isNullOrEmpty()) {
            // Both branches build the same video track (type 3) and clip (type 1). NormalEffect
            // attaches effect videos to the effect, while MergedVideoEffect attaches the merged
            // rects and no video list.
            when (effectType) {
                VideoEffectType.NormalEffect -> {
                    val trackList = timelineConfig.trackList
                    val track = TrackBean()
                    track.id = nextId++
                    track.name = generateId()
                    track.type = 3
                    track.layerIndex = track.layerIndex++

                    val clipList = ArrayList<ClipBean>()
                    track.clipList = clipList

                    val clip = ClipBean()
                    clip.id = nextId++
                    clip.type = 1
                    clip.name = generateId()
                    clip.path = videoInputBean.videoPath
                    clip.speed = 1.0f
                    // The main clip volume comes from the original-music volume, clamped, or 100
                    // when absent.
                    clip.volume = clampVolume(videoInputBean.videoMusic?.originalMusic?.vol)
                    seenPaths.add(clip.path)
                    addSourceEntry(timeline, clip.name, clip.path)

                    // Without an effect path the clip has no effect list and effectOutputId is
                    // null.
                    if (!videoInputBean.videoEffect.isNullOrEmpty()) {
                        val effectList = ArrayList<EffectBean>()
                        clip.effectList = effectList

                        val effect = EffectBean()
                        effect.id = nextId++
                        effect.name = generateId()
                        effect.path = videoInputBean.videoEffect
                        effect.startTimeMs = 0L
                        effect.ofParams = ofParamsMap
                        effect.faceMeshConfig = uiInfoConf?.facemeshConfig
                        // A single faceDetectFile, wrapped in a one-item list, wins over the
                        // faceDetectFiles list.
                        effect.faceDetectFiles = uiInfoConf?.faceDetectFile?.let { arrayListOf(it) }
                            ?: uiInfoConf?.faceDetectFiles
                        // The main video path is passed so that effect videos pointing at the main
                        // video are left out of the list.
                        effect.videoList = buildEffectVideos(uiInfoConf, inputResPath, videoInputBean.videoPath, timeline)
                        effectOutputId = effect.name
                        // The effect path joins seenPaths, so sub-inputs naming the same file are
                        // not registered under the effect name again.
                        seenPaths.add(effect.path)
                        addOutputEntry(timeline, effect.name, effect.path)
                        effectList.add(effect)
                    } else {
                        effectOutputId = null
                    }

                    clipList.add(clip)
                    trackList.add(track)

                    // === Video effect audio tracks ===
                    val videoEffects = videoConfig?.videos
                    if (!videoEffects.isNullOrEmpty()) {
                        videoEffects.forEach { effectConfig ->
                            if (effectConfig.audioEnable) {
                                val audioPath = effectConfig.videoPath ?: effectConfig.filePath
                                // Pre-increment skips one id. If nextId is 4, the track gets 5,
                                // the clip gets 6 and nextId stays 6, so the next enabled video
                                // gets 7 and 8. The audio path is used unresolved, preferring
                                // videoPath over filePath.
                                addAudioTrack(timelineConfig, timeline, ++nextId, ++nextId, audioPath)
                            }
                        }
                    }
                }

                VideoEffectType.MergedVideoEffect -> {
                    val trackList = timelineConfig.trackList
                    val track = TrackBean()
                    track.id = nextId++
                    track.name = generateId()
                    track.type = 3
                    track.layerIndex = track.layerIndex++

                    val clipList = ArrayList<ClipBean>()
                    track.clipList = clipList

                    val clip = ClipBean()
                    clip.id = nextId++
                    clip.type = 1
                    clip.name = generateId()
                    clip.path = videoInputBean.videoPath
                    clip.speed = 1.0f
                    clip.volume = clampVolume(videoInputBean.videoMusic?.originalMusic?.vol)
                    seenPaths.add(clip.path)
                    addSourceEntry(timeline, clip.name, clip.path)

                    if (!videoInputBean.videoEffect.isNullOrEmpty()) {
                        val effectList = ArrayList<EffectBean>()
                        clip.effectList = effectList

                        val effect = EffectBean()
                        effect.id = nextId++
                        effect.name = generateId()
                        effect.path = videoInputBean.videoEffect
                        effect.startTimeMs = 0L
                        // The merged rects are only set on this branch; they were converted once,
                        // before any tracks were built.
                        effect.mergedList = mergedRects
                        effect.ofParams = ofParamsMap
                        effect.faceMeshConfig = uiInfoConf?.facemeshConfig
                        effect.faceDetectFiles = uiInfoConf?.faceDetectFile?.let { arrayListOf(it) }
                            ?: uiInfoConf?.faceDetectFiles
                        effectOutputId = effect.name
                        seenPaths.add(effect.path)
                        addOutputEntry(timeline, effect.name, effect.path)
                        effectList.add(effect)
                    } else {
                        effectOutputId = null
                    }

                    clipList.add(clip)
                    trackList.add(track)

                    // === Video effect audio tracks ===
                    val videoEffects = videoConfig?.videos
                    if (!videoEffects.isNullOrEmpty()) {
                        videoEffects.forEach { effectConfig ->
                            if (effectConfig.audioEnable) {
                                val audioPath = effectConfig.videoPath ?: effectConfig.filePath
                                // Same id scheme as the normal branch: each enabled effect video
                                // takes the next two pre-incremented ids.
                                addAudioTrack(timelineConfig, timeline, ++nextId, ++nextId, audioPath)
                            }
                        }
                    }
                }
            }
        } else {
            effectOutputId = null
        }

        val id = effectOutputId!!

        // === Collect all sub-input paths ===
        inputList.forEach { sub ->
            addUniquePathEntry(timeline, seenPaths, id, sub.path)
            // Every sub-input path is registered under the effect output name, so all these files
            // share one resource key.
            addUniquePathEntry(timeline, seenPaths, id, sub.serverPath)
            addUniquePathEntry(timeline, seenPaths, id, sub.sky)
            addUniquePathEntry(timeline, seenPaths, id, sub.hair)
            addUniquePathEntry(timeline, seenPaths, id, sub.clothes)
            addUniquePathEntry(timeline, seenPaths, id, sub.cartoon)
            addUniquePathEntry(timeline, seenPaths, id, sub.comic)
            addUniquePathEntry(timeline, seenPaths, id, sub.uiinfoPath)
            // The lyric-style sidecar appends to the full path, for example a/b.jpg gives
            // a/b.jpg.oflrc.
            addUniquePathEntry(timeline, seenPaths, id, sub.path + ".oflrc")
            if (sub.needFace) {
                // The extension is replaced, for example a/b.jpg gives a/b.landmark. A path with
                // no dot keeps its full text before the suffix.
                addUniquePathEntry(timeline, seenPaths, id, sub.path.substringBeforeLast('.') + ".landmark")
            }
            if (sub.needSegmentMask || sub.needCatDogMask) {
                // Either mask flag adds the mask sidecar, for example a/b.jpg gives a/b_mask.png.
                addUniquePathEntry(timeline, seenPaths, id, sub.path.substringBeforeLast('.') + "_mask.png")
            }
            // Local paths of server output parameters are registered too, with null or empty ones
            // skipped by the helper.
            sub.serverOutputCfg?.params?.forEach { param ->
                addUniquePathEntry(timeline, seenPaths, id, param.localPath)
            }
            // Nested multiPath inputs register a smaller set: path, comic and cartoon, a landmark
            // when needFace is set, and a mask only when needSegmentMask is set.
            sub.multiPath?.forEach { sub2 ->
                addUniquePathEntry(timeline, seenPaths, id, sub2.path)
                addUniquePathEntry(timeline, seenPaths, id, sub2.comic)
                addUniquePathEntry(timeline, seenPaths, id, sub2.cartoon)
                if (sub2.needFace) {
                    addUniquePathEntry(timeline, seenPaths, id, sub2.path.substringBeforeLast('.') + ".landmark")
                }
                if (sub2.needSegmentMask) {
                    addUniquePathEntry(timeline, seenPaths, id, sub2.path.substringBeforeLast('.') + "_mask.png")
                }
            }
        }

        return ConvertResult(timelineConfig, timeline)
    }

    /**
     * Pairs the built track config with the resource timeline, which is held in skyInputConfig.
     */
    class ConvertResult internal constructor(
        val timelineConfig: TimelineConfig,
        val skyInputConfig: TimelinePojo,
    ) {
        /**
         * Two results are equal when both held objects are equal according to their own equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ConvertResult) return false
            return timelineConfig == other.timelineConfig && skyInputConfig == other.skyInputConfig
        }

        /**
         * Combines the two field hashes with the usual multiplier 31, matching the fields compared
         * in equals.
         */
        override fun hashCode(): Int {
            var result = timelineConfig.hashCode()
            result = 31 * result + skyInputConfig.hashCode()
            return result
        }

        override fun toString(): String {
            return "CovertResult(timelineConfig=$timelineConfig, skyInputConfig=$skyInputConfig)"
        }
    }
}
