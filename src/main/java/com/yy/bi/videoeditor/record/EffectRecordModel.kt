/*
 * Holds the state of a multi-segment effect recording screen: the current segment index, the
 * record state, and parallel LiveData lists of video paths, per-segment durations, first-frame
 * images and shadow images. A segment begins with createFirstFramePath, which appends a zero
 * duration and posts RECORDING, and createVideoPath, which appends the output path. updateProgress
 * then fills in the current duration and switches the state to FINISH once the target is reached.
 * undo and reset pop the last entries from the lists, and selectIndex moves to a segment and its
 * camera info. toEffectRecordData packs the current state.
 */
package com.yy.bi.videoeditor.record

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.commonutil.util.FileUtils
import com.ycloud.api.process.MediaProcessListener
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.util.MediaTranscoder
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import com.dralavo.log.Logger
import tv.athena.util.RuntimeInfo
import tv.athena.util.common.FileHelper

/**
 * 视频录制ViewModel
 *
 */
class EffectRecordModel : ViewModel() {

    var inputBean: InputBean? = null

    var inputResourcePath: String? = null

    val cacheDir: String

    companion object {
        private const val TAG = "EffectRecordModel"
    }

    init {
        // Assigned here so that the path helpers and recordPictureSoundPath can build on it; the
        // directory itself is only created by createVideoPath.
        cacheDir = VeServices.getInstance().cache.tempCacheDir.absolutePath

    } // 替换小镜头的索引,-1为不替换


    var replaceIndex = -1

    val cameraInfo = MutableLiveData<InputBean.CameraInfo>()

    /**
     * Null until selectIndex finds a camera entry at the requested index.
     */
    val currentCameraInfo: InputBean.CameraInfo?
        get() = cameraInfo.value

    // 视频文件地址集合
    val videoList = MutableLiveData<ArrayList<String>>()
    // 视频时长集合
    val durationList = MutableLiveData<ArrayList<Float>>()

    // firstFrame
    val firstFrameList = MutableLiveData<ArrayList<String>>()

    // shadowList
    val shadowList = MutableLiveData<ArrayList<String>>()

    val count = 0

    // 当前录制到第几个小视频
    var index = 0

    // 当前的录制状态
    val recordState: MutableLiveData<RecordState> = MutableLiveData()

    var isFinished = false

    /**
     * Checks the output path of the current index's camera entry, ignoring case, so "A.GIF"
     * counts; returns false when there is no entry or no path.
     */
    fun isMp4OrGif(): Boolean {
        val url = inputBean?.multiCameraInfo?.getOrNull(index)?.outputPath
        url?: return false
        return url.lowercase().endsWith(".mp4")
                || url.lowercase().endsWith(".gif")
    }

    /**
     * index is stored even when it has no camera entry, and in that case cameraInfo keeps its
     * previous value.
     */
    fun selectIndex(index: Int) {
        this.index = index
        inputBean?.multiCameraInfo?.getOrNull(index)?.let {
            cameraInfo.value = it
        }

    }

    fun toEffectRecordData(): EffectRecordData {
        val data = EffectRecordData()
        data.setIndex(index)
        data.setVideoList(videoList.value)
        // Durations go out as a toList snapshot, and a null state becomes ordinal 0.
        data.setDurationList(durationList.value?.toList())
        data.setShadowList(shadowList.value)
        data.setState(recordState.value?.ordinal ?: 0)
        data.setReplaceIndex(replaceIndex)
        data.setFirstFrameList(firstFrameList.value)
        return data
    }


    /**
     * 录制进度更新
     */
    fun updateProgress(progress: Float) {
        // Needs a slot at the current index, which createFirstFramePath adds; without one the
        // update is dropped.
        if (durationList.value.isNullOrEmpty() || index >= durationList.value!!.size) {
            return
        }
        durationList.value?.let {
            // Example: progress 0.5 is stored as 500.
            it[index] = progress * 1000 // millis
            durationList.value = it
        }
        Logger.info(TAG, "video index = $index, progress = $progress")
        durationList.value?.getOrNull(index)?.let {
            // Target: the camera's recordDuration for mp4/gif outputs (0 if there is no camera
            // info), otherwise 1000; so for other outputs a progress of 1.0 stores 1000 and
            // switches the state to FINISH.
            val duration = if (isMp4OrGif()) {
                cameraInfo.value?.recordDuration ?: 0f
            } else 1000f
            if (it.plus(0F) >= duration) {
                if (recordState.value != RecordState.FINISH) {
                    recordState.value = RecordState.FINISH
                }
            }
        }
    }

    /**
     * Converts the current segment's video into a new gif file and, on success, puts the gif path
     * in that segment's slot in videoList.
     */
    fun transcodeGif(callback: RecordCallback?) {
        var path = createGifPath()
        val transcoder = MediaTranscoder()
        transcoder.setMediaListener(object :MediaProcessListener{
            override fun onProgress(progress: Float) {
            }

            // Listener calls are posted to the main thread, because LiveData.value may only be set
            // there; the transcoder is released on both the error and the success path.
            override fun onError(errorCode: Int, message: String) {
                ThreadUtil.postToMainThread(Runnable {
                    transcoder.release()
                    callback?.onError(errorCode, message)
                })
            }

            override fun onExtraInfo(code: Int, errMsg: String) {

            }

            override fun onEnd() {
                ThreadUtil.postToMainThread(Runnable {
                    transcoder.release()
                    val value = videoList.value
                    if (!value.isNullOrEmpty()) {
                        // Replaces the segment's mp4 path rather than appending, so the list keeps
                        // one entry per segment.
                        value?.set(index, path)
                        videoList.value = value
                    }
                    callback?.onSuccess()
                })
            }

        })
        // Clears any existing file at the target path before the transcoder writes to it.
        FileHelper.deleteFile(path)
        transcoder.transcode(videoList.value?.getOrNull(index), path)
    }

    /**
     * Each add mutates the list in place, then reassigns the same list so that observers are
     * notified.
     */
    fun addFirstFrame(path: String?) {
        if (path != null) {
            firstFrameList.value?.add(path)
            firstFrameList.value = firstFrameList.value
        }
    }

    fun addShadow(path: String?) {
        if (path != null) {
            shadowList.value?.add(path)
            shadowList.value = shadowList.value
        }
    }

    fun addVideo(path: String?) {
        if (path != null) {
            videoList.value?.add(path)
            videoList.value = videoList.value
        }
    }

    fun finish() {
        isFinished = true
        recordState.value = RecordState.FINISH
    }

    /**
     * Drops the newest video, duration and first frame but only re-emits shadowList, then returns
     * to NONE with isFinished cleared; index is unchanged.
     */
    fun reset() {
        if (!videoList.value.isNullOrEmpty()) {
            val last = videoList.value?.last()
            videoList.value?.remove(last)
            videoList.value = videoList.value
        }
        if (!durationList.value.isNullOrEmpty()) {
            durationList.value?.removeAt(durationList.value!!.lastIndex)
            durationList.value = durationList.value
        }
        if (!firstFrameList.value.isNullOrEmpty()) {
            val lastFirstFrame = firstFrameList.value?.last()
            firstFrameList.value?.remove(lastFirstFrame)
            firstFrameList.value = firstFrameList.value
        }
        shadowList.value = shadowList.value
        isFinished = false
        recordState.value = RecordState.NONE
    }

    /**
     * Also starts a segment: it appends a 0 duration for updateProgress to fill and posts
     * RECORDING. The list changes at once, while observers see it later through postValue.
     */
    fun createFirstFramePath(): String {
        val firstFramePath =
            "$cacheDir${File.separator}first_frame_${inputBean?.id}${System.currentTimeMillis()}.jpg"
        if (File(firstFramePath).exists()) {
            FileHelper.deleteFile(firstFramePath)
        }
        recordState.postValue(RecordState.RECORDING)
        durationList.value?.add(0f)
        durationList.postValue(durationList.value)
        return firstFramePath
    }

    fun createGifPath(): String {
        return "$cacheDir${File.separator}gif_${inputBean?.id}${System.currentTimeMillis()}.gif"
    }

    fun createShadowPath(): String {
        return "$cacheDir${File.separator}shadow_${inputBean?.id}${System.currentTimeMillis()}.jpg"
    }

    /**
     * Creates the cache directory if needed and appends the new path to videoList, so it must be
     * called once per segment.
     */
    fun createVideoPath(): String {
        val videoDirFile = File(cacheDir)
        if (!videoDirFile.exists()) {
            videoDirFile.mkdirs()
        }

        val tempPath =
            "$cacheDir${File.separator}record_video_${inputBean?.id}${System.currentTimeMillis()}.mp4"
        videoList.value?.add(tempPath)
        videoList.postValue(videoList.value)
        Logger.info(TAG, "tempPath = $tempPath")
        return tempPath
    }

    /**
     * Does nothing on the first segment; otherwise removes the last entry from all four lists and
     * moves back one segment.
     */
    fun undo() {
        if (index <= 0) {
            return
        }
        if (!videoList.value.isNullOrEmpty()) {
            val last = videoList.value?.last()
            videoList.value?.remove(last)
            videoList.value = videoList.value
        }
        if (!durationList.value.isNullOrEmpty()) {
            durationList.value?.removeAt(durationList.value!!.lastIndex)
            durationList.value = durationList.value
        }
        if (!firstFrameList.value.isNullOrEmpty()) {
            val lastFirstFrame = firstFrameList.value?.last()
            firstFrameList.value?.remove(lastFirstFrame)
            firstFrameList.value = firstFrameList.value
        }
        if (!shadowList.value.isNullOrEmpty()) {
            val lastShadow = shadowList.value?.last()
            shadowList.value?.remove(lastShadow)
            shadowList.value = shadowList.value
        }
        recordState.value = RecordState.NONE
        selectIndex(index - 1)

    }


    /**
     * Lazy, so it is first read in the init block below, after cacheDir is set.
     */
    val recordPictureSoundPath by lazy {
        cacheDir + File.separator + "screenshot.mp3"
    }

    /**
     * Must stay below the LiveData declarations, which are still unassigned before this block. The
     * shadow list is seeded here too.
     */
    init {
        if (videoList.value == null) {
            videoList.value = ArrayList()
        }
        if (durationList.value == null) {
            durationList.value = ArrayList()
        }
        if (firstFrameList.value == null) {
            firstFrameList.value = ArrayList()
        }
        if (shadowList.value == null) {
            shadowList.value = ArrayList()
        }
        recordState.value = RecordState.NONE
        // 拍照音效不存在时从assets拷贝到缓存目录
        Flowable.just(recordPictureSoundPath)
            .filter { !File(it).exists() }
            .map { File(it).parent }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { FileUtils.copyAssetFile(RuntimeInfo.getContext(), "screenshot.mp3", it) }
    }

    /**
     * Joins the two strings directly with no separator, so "/res/" plus "bgm.mp3" gives
     * "/res/bgm.mp3"; returns null if either part is missing.
     */
    fun backgroundMusicPath(): String? {
        val resourcePath = inputResourcePath ?: return null
        if (cameraInfo.value?.backgroundMusic.isNullOrEmpty()) {
            return null
        }
        return "$resourcePath${cameraInfo.value?.backgroundMusic}"
    }

    fun isGif(): Boolean {
        val url = inputBean?.multiCameraInfo?.getOrNull(index)?.outputPath
        url?: return false
        return url.lowercase().endsWith(".gif")
    }

}
