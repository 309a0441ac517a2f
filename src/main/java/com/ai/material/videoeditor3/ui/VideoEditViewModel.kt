/*
 * Holds the state of one video edit session, which is filled by load() from a VideoEditOptions and
 * its resource directory. load() reads uiinfo.conf, timeline0.sky and skyinput0.conf, and if no
 * timeline file could be read it builds a timeline with TimelineConverter and writes
 * skyinput0.conf back. Getters then derive the video size, paths and encoding parameters from the
 * loaded data, with fallbacks when values are missing. acquireTimelineUse() and popTimelineUse()
 * share TimelineControllerCache under the input resource path as key. prepare() does the font
 * copying on a background thread and reports the outcome through LiveData.
 */
package com.ai.material.videoeditor3.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.timeline.TimelineConverter
import com.ai.material.videoeditor3.timeline.TimelineControllerCache
import com.ycloud.api.process.MediaInfo
import com.ycloud.api.process.MediaProbe
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.timeline.TimelinePojo
import com.yy.bi.videoeditor.pojo.uiinfo.MergedVideo
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.bi.videoeditor.utils.FileUtils
import json.JsonUtils
import com.yy.skymedia.SkyAudioParams
import com.yy.skymedia.SkyEncodingParams
import com.yy.skymedia.SkyTimeline
import com.yy.skymedia.SkyVideoParams

import java.io.File
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.dralavo.log.Logger

class VideoEditViewModel(private val appContext: Application) : AndroidViewModel(appContext) {

    /**
     * Set only by load(); every method that reads it, including the path getters, throws
     * UninitializedPropertyAccessException if called before load().
     */
    lateinit var editOption: VideoEditOptions

    /**
     * Probed only when no timeline0.sky was parsed, so it stays null when a timeline file was
     * read.
     */
    private var videoInfo: MediaInfo? = null
    var uiInfoConf: UIInfoConf? = null
        private set
    var timelineConfig: TimelineConfig? = null
        private set

    /**
     * Null when the file is absent, unreadable or its path cannot be resolved; this null is what
     * triggers the fallback conversion in load().
     */
    var skyTimelineJSON: SkyTimelineJSON? = null
        private set
    /**
     * Read from skyinput0.conf, but replaced by the converter's result whenever the fallback
     * conversion succeeds.
     */
    private var skyInputConfig: TimelinePojo? = null

    /**
     * True only after load() ran the fallback conversion and it returned a result.
     */
    val hasTimelineConfig: Boolean
        get() = this.timelineConfig != null

    fun getMergedVideo(): MergedVideo? {
        return this.uiInfoConf?.videoConfig?.mergedVideo
    }

    fun getVideoHeight(): Int? {
        val mergedVideo = getMergedVideo()
        // Falls back to the probed media height, or 0, when there is no merged video or its rect
        // list is null or empty.
        if (mergedVideo == null || mergedVideo.videoConfig?.rect.isNullOrEmpty()) {
            return getVideoInfoValue()?.height ?: 0
        } else {
            // Takes the first rect only; this branch can still return null if that rect's height
            // is null.
            return getMergedVideo()?.videoConfig?.rect?.get(0)?.height
        }
    }

    @JvmName("getVideoWidth")
    fun getVideoWidth(): Int? {
        val mergedVideo = getMergedVideo()
        // Same fallback order as getVideoHeight(): first merged rect, then probed media width,
        // then 0.
        if (mergedVideo == null || mergedVideo.videoConfig?.rect.isNullOrEmpty()) {
            return getVideoInfoValue()?.width ?: 0
        } else {
            return getMergedVideo()?.videoConfig?.rect?.get(0)?.width
        }
    }

    @JvmName("getVideoPath")
    fun getVideoPath(): String? {
        return getResAbsolutePath(editOption.videoInputBean.videoPath)
    }

    fun getResAbsolutePath(relativePath: String?): String? {
        return editOption.getResAbsolutePath(relativePath)
    }

    fun getResBean(srcPath: String): TimelinePojo.ResourceBean? {
        // Matches by resolving each bean's relative path and comparing it with srcPath, returning
        // the first hit; an empty srcPath or missing config yields null.
        if (srcPath.isNotEmpty()) return skyInputConfig?.resourceList?.find { bean ->
            getResAbsolutePath(bean.path) == srcPath
        }
        return null
    }

    fun getVideoInfoValue(): MediaInfo? {
        return this.videoInfo
    }

    fun getOfEffectFilepath(): String? {
        return getResAbsolutePath(editOption.videoInputBean.videoEffect)
    }

    fun getInputResourcePath(): String {
        return editOption.inputResourcePath
    }

    fun getUiInfoMap(): Map<String, UIInfoConf?> {
        val map = HashMap<String, UIInfoConf?>()
        // Throws NullPointerException when the effect path does not resolve; the map always has at
        // most one entry.
        map[getOfEffectFilepath()!!] = uiInfoConf
        return map
    }

    fun createEncodingParams(skyTimeline: SkyTimeline): SkyEncodingParams {
        val videoOutputBean = editOption.videoOutputBean
        val encodingParams = SkyEncodingParams().apply {
            val vBps = videoOutputBean.bps

            // Bit rate is given in kilobits per second, so bps 3000 becomes 3,000,000; zero or
            // negative falls back to 2,000,000.
            if (vBps > 0) {
                videoBitRate = vBps * 1000L
            } else {
                videoBitRate = 2000000L
            }

            this.videoParams = SkyVideoParams().apply {

                val vFps = videoOutputBean.fps

                // A non-positive output fps keeps the timeline's own frame rate.
                frameRate = if (vFps > 0) {
                    vFps.toDouble()
                } else {
                    skyTimeline.videoParams.frameRate
                }

                val scaleMode = videoOutputBean.scaleMode
                // Any non-positive scale mode becomes 1.
                this.scaleMode = if(scaleMode > 0) {
                    scaleMode
                }else{
                    1
                }

                width = videoOutputBean.width
                // Width falls back from the output setting to the video width, then to 544; for
                // example output width 0 and no media info gives 544.
                if (width <= 0) {
                    width = this@VideoEditViewModel.getVideoWidth() ?: 0
                    if (width <= 0) width = 544
                }
                height = videoOutputBean.height
                // Height follows the same chain, ending at 960.
                if (height <= 0) {
                    height = this@VideoEditViewModel.getVideoHeight() ?: 0
                    if (height <= 0) height = 960
                }
            }

            isVideoHardencode = !editOption.isUseSoftwareEncoder

            // Uses the timeline's audio parameters when present, otherwise fixed stereo 44100 Hz
            // defaults.
            audioParams = skyTimeline.audioParams
            if (audioParams == null) {
                audioParams = SkyAudioParams().apply {
                    channelCount = 2
                    sampleRate = 44100
                    format = 1
                }
            }
        }

        return encodingParams
    }

    fun getInputBeanList(): List<InputBean>? {
        return editOption.inputBeanList
    }

    fun getMaterialId(): String? {
        return editOption.materialId
    }

    fun getMaterialName(): String? {
        return editOption.materialName
    }

    fun load(option: VideoEditOptions) {
        // Must be assigned first, since acquireTimelineUse() and all the path lookups below read
        // editOption.
        this.editOption = option

        // Each load() acquires the cache entry for this resource path; popTimelineUse() releases
        // it under the same key.
        acquireTimelineUse()

        uiInfoConf = try {
            val path = option.getResAbsolutePath("uiinfo.conf")
            // A missing path or parse error is logged and leaves uiInfoConf null instead of
            // failing the load.
            UIInfoConf.fromFile(File(path!!))
        } catch (e: Exception) {
            Logger.e("VideoEditViewModel", "parse uiInfoConf failed.", e)
            null
        }
        skyTimelineJSON = try {
            val timelinePath = option.getResAbsolutePath("timeline0.sky")
            // A missing file yields null without logging, while a parse error is logged; both lead
            // to the fallback conversion below.
            if (timelinePath != null && !File(timelinePath).exists()) {
                null
            } else {
                if (timelinePath != null) SkyTimelineJSON.fromFilePath(timelinePath) else null
            }
        } catch (e: Exception) {
            Logger.e("VideoEditViewModel", "parse skyTimelineJson failed.", e)
            null
        }
        skyInputConfig = try {
            val skyInputPath = getResAbsolutePath("skyinput0.conf")
            // Parse failures are logged and leave skyInputConfig null.
            TimelinePojo.fromFile(File(skyInputPath!!))
        } catch (e: Exception) {
            Logger.e("VideoEditViewModel", "parse skyInputConfig failed.", e)
            null
        }

        if (this.skyTimelineJSON == null) {
            val convertResult = try {
                val inputConf = option.inputBeanList
                val videoInputBean = option.videoInputBean

                // Builds the timeline from the input beans, the video input, the possibly null UI
                // config and the resource path.
                TimelineConverter().buildTimeline(
                    inputConf,
                    videoInputBean,
                    uiInfoConf,
                    getInputResourcePath()
                )
            } catch (e: Exception) {
                Logger.e("VideoEditViewModel", "parse convert skyTimelineJson failed.", e)
                null
            }
            // On success the generated input config is saved as skyinput0.conf so a later load can
            // read it.
            if (convertResult != null) {
                this.timelineConfig = convertResult.timelineConfig
                this.skyInputConfig = convertResult.skyInputConfig
                FileUtils.writeStringToFile(
                    option.getResAbsolutePath("skyinput0.conf")!!,
                    JsonUtils.toJson(this.skyInputConfig!!)
                )
            }
            // Runs even when conversion failed, so the video size getters can fall back to probed
            // values.
            this.videoInfo = MediaProbe.getMediaInfo(getVideoPath(), false)
        }
    }

    fun prepare(): LiveData<VideoEditException?> {
        val result = MutableLiveData<VideoEditException?>()
        // Fonts are copied on the IO dispatcher; the LiveData receives null on success or an
        // exception, with any non-VideoEditException wrapped.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                prepareFonts()
                result.postValue(null)
            } catch (exception: VideoEditException) {
                result.postValue(exception)
            } catch (exception: Exception) {
                result.postValue(VideoEditException(exception.message, exception))
            }
        }
        return result
    }

    fun popTimelineUse() {
        // Must use the same key as acquireTimelineUse(), so editOption must not change between the
        // two calls.
        val key = getInputResourcePath()
        TimelineControllerCache.release(key)
    }

    /**
     * 准备字体文件(同步)
     */
    private fun prepareFonts() {
        val fontList = editOption.inputBeanList
        for (inputBean in fontList) {
            // Inputs without both a font path and a font name are skipped.
            if (inputBean.fontPath.isNullOrEmpty() || inputBean.fontName.isNullOrEmpty()) {
                continue
            }
            val sourceFile = File(getResAbsolutePath(inputBean.fontPath)!!)
            val fontFile = File(editOption.getFontPath(inputBean.fontName)!!)
            if (fontFile.exists()) {
                try {
                    // Copies the file at the font path onto the resource path, overwriting
                    // whatever is there.
                    fontFile.copyTo(
                        target = sourceFile,
                        overwrite = true,
                        bufferSize = DEFAULT_BUFFER_SIZE,
                    )
                } catch (e: Exception) {
                    // Copy errors are only logged, so prepare() still posts null for them.
                    val sourceError =
                        appContext.getString(R.string.video_editor_copy_font_fail)
                    val exception =
                        VideoEditException(sourceError, e)
                    Logger.e("VideoEditViewModel", "prepareFont() failed(), sourceFile exist.", exception)
                }
            } else {
                // A missing font file is also only logged and the loop goes on to the next input.
                val errorMessage =
                    appContext.getString(R.string.video_editor_copy_font_error_no_find)
                val detail = "copy font file failed:$fontFile is not exist."
                val exception = VideoEditException(errorMessage, detail)
                Logger.e("VideoEditViewModel", "prepareFont() failed(), sourceFile not exist.", exception)
            }
        }
    }

    fun acquireTimelineUse() {
        val key = getInputResourcePath()
        // Paired with popTimelineUse(), which releases the same key.
        TimelineControllerCache.acquire(key)
    }

    companion object
}
