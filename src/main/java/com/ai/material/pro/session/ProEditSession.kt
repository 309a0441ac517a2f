package com.ai.material.pro.session

import com.ai.material.pro.bean.EffectConfig
import com.ai.material.pro.bean.EffectContext
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.bean.ProEditExportParam
import com.ai.material.pro.bean.ProSessionConfig
import com.ai.material.pro.util.EffectDataParser
import com.ai.material.pro.util.ZipUtilNoRootDir
import com.ai.material.videoeditor3.timeline.EditTimeline
import com.dralavo.log.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.skymedia.SkyApi
import com.yy.skymedia.SkyEffect
import com.yy.skymedia.SkyEffectDescriptor
import com.yy.skymedia.SkyTimeline
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * One editing of a material with the pro editor: the effects added to its timeline, each an Orange
 * effect on the timeline named by its track id, unpacked into the material's "pro" folder. The
 * effects are kept in customeffects.conf so a reopened session finds them again; the export zips
 * the material with the edited timeline.
 */
class ProEditSession(private val sessionId: Int, inputResourcePath: String) {
    private val workSpace = SessionWorkSpace(inputResourcePath)
    private val parser = EffectDataParser()
    private val contexts = LinkedHashMap<String, EffectContext>()
    private val trackIdGenerator = AtomicInteger(0)
    private var config: ProSessionConfig? = null
    /** The timeline the effects are on; an undo or redo there decides which of them are in. */
    private var skyTimeline: SkyTimeline? = null

    /** 0, or -1/-2 when the material has no timeline0.sky/skyinput0.conf. */
    fun open(config: ProSessionConfig): Int {
        if (!workSpace.getSkyTimelineJsonFile().isFile) return -1
        if (!workSpace.getSkyInputConfigFile().isFile) return -2
        this.config = config
        return 0
    }

    fun close() {
        synchronized(contexts) { contexts.clear() }
    }

    /** The session's effects that are on the timeline now (an undo or redo may have changed which), placed as there. */
    val allEffects: List<EffectContext>
        get() = synchronized(contexts) { contexts.values.filter { isOnTimeline(it.wrapper) } }

    fun getEffectContext(trackId: String?): EffectContext? = synchronized(contexts) { contexts[trackId] }

    /** Unpacks the effect, places it on top of the timeline and gives its context. */
    fun addEffect(timeline: EditTimeline, effectConfig: EffectConfig): Observable<EffectContext> =
        Observable.fromCallable {
            val item = effectConfig.item
            skyTimeline = timeline.timeline
            val dir = workSpace.addEffectPacket(item)
            copyFont(item, dir)
            val wrapper = parser.parse(
                dir.absolutePath,
                (timeline.timeline.duration * 1000).toInt(),
                timeline.videoWidth,
                timeline.videoHeight
            )
            wrapper.skyEffectTrackId = "pro_${sessionId}_${item.id}_${trackIdGenerator.incrementAndGet()}"
            val descriptor = SkyEffectDescriptor().apply {
                effectClassName = SkyApi.OrangeEffectClassName
                params["type"] = 7
                params["effectPath"] = File(dir, "effect0.ofeffect").absolutePath
                params["useTrackLayoutAndTransform"] = true
                params["transform"] = transformParams(wrapper)
            }
            val effect = timeline.timeline.addEffect(descriptor)
                ?: throw IllegalStateException("effect not added: ${item.id}")
            effect.name = wrapper.skyEffectTrackId
            val context = EffectContext(effectConfig, wrapper)
            synchronized(contexts) { contexts[wrapper.skyEffectTrackId!!] = context }
            context
        }

    fun removeEffect(timeline: EditTimeline, effectWrapper: EffectWrapper) {
        skyTimeline = timeline.timeline
        timeline.removeEffect(findEffect(timeline, effectWrapper.skyEffectTrackId))
        workSpace.removeEffectPacket(effectWrapper.effectDir)
    }

    fun removeEffects(timeline: EditTimeline, effectWrappers: List<EffectWrapper>) {
        effectWrappers.forEach { removeEffect(timeline, it) }
    }

    /** Puts the effect of the track above the others. */
    fun moveProTrack(timeline: EditTimeline, trackName: String?) {
        val effect = findEffect(timeline, trackName) ?: return
        if (timeline.timeline.effects.lastOrNull() === effect) return
        effect.removeFromOwner()
        val descriptor = SkyEffectDescriptor().apply {
            effectClassName = SkyApi.OrangeEffectClassName
            params.putAll(effect.params)
        }
        timeline.timeline.addEffect(descriptor)?.name = trackName
    }

    /** Writes the wrapper's position, scale and rotation into its effect. */
    fun updateEffectTransform(timeline: EditTimeline, effectWrapper: EffectWrapper?): Boolean {
        val effect = findEffect(timeline, effectWrapper?.skyEffectTrackId) ?: return false
        effect.updateParams(HashMap(effect.params).apply { put("transform", transformParams(effectWrapper!!)) })
        return true
    }

    /** Keeps the session's effects in customeffects.conf. */
    fun saveCustomEffect(): Boolean = try {
        workSpace.getCustomEffectsConfigFile().writeText(customEffectsJson())
        true
    } catch (e: Exception) {
        Logger.e(TAG, "saveCustomEffect failed", e)
        false
    }

    /** Takes back the effects of customeffects.conf that the timeline still has. */
    fun restoreCustomEffect(skyTimeline: SkyTimeline) {
        this.skyTimeline = skyTimeline
        val file = workSpace.getCustomEffectsConfigFile()
        if (!file.isFile) return
        val saved: List<SavedEffect> = try {
            Gson().fromJson(file.readText(), object : TypeToken<List<SavedEffect>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            Logger.e(TAG, "restoreCustomEffect failed", e)
            return
        }
        for (s in saved) {
            val effect = skyTimeline.findObjectByName(s.trackId) as? SkyEffect ?: continue
            val dir = workSpace.getEffectAbsolutePath(s.effectDir) ?: continue
            val wrapper = try {
                parser.parse(
                    dir.absolutePath,
                    (skyTimeline.duration * 1000).toInt(),
                    skyTimeline.videoParams.width,
                    skyTimeline.videoParams.height
                )
            } catch (e: Exception) {
                Logger.e(TAG, "restoreCustomEffect: ${s.trackId}", e)
                continue
            }
            wrapper.skyEffectTrackId = s.trackId
            readTransform(effect, "outer", wrapper.outerTransformInfo, wrapper)
            readTransform(effect, "inner", wrapper.innerTransformInfo, wrapper)
            val config = EffectConfig.Builder().setInputPath(s.inputPath).setInputType(s.inputType)
                .setEffectItem(s.item).setCutoutStatus(s.cutoutStatus).build()
            synchronized(contexts) { contexts[s.trackId] = EffectContext(config, wrapper) }
        }
    }

    /**
     * Saves the session and zips the material as edited (timeline0.sky from the timeline now,
     * customeffects.conf, the effects' folders) into the editor's cache.
     */
    fun exportSaveConfAndZip(timeline: EditTimeline): ProEditExportParam? {
        if (!saveCustomEffect()) return null
        val zip = zipProMaterialPkg(timeline.timeline.saveToJson(workSpace.rootDir.absolutePath)) ?: return null
        return ProEditExportParam(
            code = 0,
            materialId = config?.materialId,
            patternId = config?.patternId,
            config = customEffectsJson(),
            proMaterialLocalPath = zip,
            proMaterialCoverPath = File(workSpace.rootDir, "cover.png").takeIf { it.isFile }?.absolutePath,
        )
    }

    /** Zips the material folder; null when that fails. */
    fun zipProMaterialPkg(): String? = zipProMaterialPkg(null)

    private fun zipProMaterialPkg(timelineJson: String?): String? = try {
        val cache = File(VeServices.getInstance().cache.tempCacheDir, "pro_material")
        val staging = File(cache, "session_$sessionId")
        staging.deleteRecursively()
        workSpace.rootDir.copyRecursively(staging, overwrite = true)
        if (timelineJson != null) File(staging, workSpace.getSkyTimelineJsonFile().name).writeText(timelineJson)
        val zip = File(cache, "${config?.materialId ?: "pro"}_${System.currentTimeMillis()}.zip")
        ZipUtilNoRootDir.zipFolder(staging.absolutePath, zip.absolutePath)
        staging.deleteRecursively()
        zip.absolutePath
    } catch (e: Exception) {
        Logger.e(TAG, "zipProMaterialPkg failed", e)
        null
    }

    private fun isOnTimeline(wrapper: EffectWrapper): Boolean {
        val timeline = skyTimeline ?: return true
        val effect = timeline.findObjectByName(wrapper.skyEffectTrackId) as? SkyEffect ?: return false
        readTransform(effect, "outer", wrapper.outerTransformInfo, wrapper)
        readTransform(effect, "inner", wrapper.innerTransformInfo, wrapper)
        return true
    }

    private fun findEffect(timeline: EditTimeline, trackId: String?): SkyEffect? =
        trackId?.let { timeline.timeline.findObjectByName(it) as? SkyEffect }

    /** The effect's font, downloaded for its first input, goes into its folder where the effect reads it. */
    private fun copyFont(item: EffectItem, dir: File) {
        val input = item.inputList?.firstOrNull() ?: return
        val font = item.fontPath?.let { File(it) }?.takeIf { it.isFile } ?: return
        font.copyTo(File(dir, input.fontPath ?: font.name), overwrite = true)
    }

    private fun customEffectsJson(): String = Gson().toJson(allEffects.map {
        SavedEffect(
            it.wrapper.skyEffectTrackId ?: "",
            workSpace.getEffectRelativePath(it.wrapper.effectDir),
            it.config.item,
            it.config.inputType,
            it.config.inputPath,
            it.config.cutoutStatus
        )
    })

    /** Transform as fractions of the video: [x, y, scale, rotate] of the outer and inner frame. */
    private fun transformParams(w: EffectWrapper): Map<String, List<Float>> {
        val map = HashMap<String, List<Float>>()
        fun put(key: String, t: EffectWrapper.TransformInfo?) {
            if (t != null && w.bgVideoWidth > 0 && w.bgVideoHeight > 0) {
                map[key] = listOf(t.x / w.bgVideoWidth, t.y / w.bgVideoHeight, t.scale, t.rotate)
            }
        }
        put("outer", w.outerTransformInfo)
        put("inner", w.innerTransformInfo)
        return map
    }

    private fun readTransform(effect: SkyEffect, key: String, t: EffectWrapper.TransformInfo?, w: EffectWrapper) {
        val values = (effect.params["transform"] as? Map<*, *>)?.get(key) as? List<*> ?: return
        if (t == null || values.size < 4) return
        t.x = (values[0] as Number).toFloat() * w.bgVideoWidth
        t.y = (values[1] as Number).toFloat() * w.bgVideoHeight
        t.scale = (values[2] as Number).toFloat()
        t.rotate = (values[3] as Number).toFloat()
    }

    private class SavedEffect(
        val trackId: String,
        val effectDir: String?,
        val item: EffectItem,
        val inputType: Int,
        val inputPath: String?,
        val cutoutStatus: Int,
    )

    companion object {
        private const val TAG = "ProEditSession"
    }
}
