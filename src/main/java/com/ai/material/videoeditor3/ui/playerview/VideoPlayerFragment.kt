/*
 * Hosts a SkyEditPlayerView that plays an EditTimeline, and routes the contract callbacks for
 * effects, tracks, export and playback to that timeline, its controller or the view model.
 * onViewCreated must bind the player before initTimeline runs. initTimeline attaches the timeline
 * and installs the play-state and surface listeners, and it must run before onResume or onDestroy,
 * which use the lateinit controller. The controller is shared through TimelineControllerCache,
 * keyed by input resource path, and released in onDestroy. Three flags drive playback:
 * isPlayerPrepared tracks the surface, needPlayWhenPrepared defers startPlay until the surface is
 * ready, and needPlayWhenResume restores playback after onPause detaches the timeline.
 */
package com.ai.material.videoeditor3.ui.playerview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.VEBaseFragment
import com.ai.material.videoeditor3.ui.callback.SurfaceStateAdapter
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.ai.material.videoeditor3.timeline.EditTimeline
import com.ai.material.videoeditor3.timeline.TimelineControllerCache
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.skymedia.SkyAudioTrack
import com.yy.skymedia.SkyEditPlayerView
import com.yy.skymedia.SkyEffect
import com.yy.skymedia.SkyEffectDescriptor
import com.yy.skymedia.SkyEncodingParams
import com.yy.skymedia.SkyTrack
import com.yy.skymedia.SkyVideoTrack
import listener.EffectEditListener
import com.dralavo.log.Logger
import java.io.File

private const val TAG = "VideoPlayerFragment"

open class VideoPlayerFragment : VEBaseFragment(),
    VideoPlayerContracts.FilterCallback,
    VideoPlayerContracts.TimelineCallback,
    VideoPlayerContracts.PlaybackCallback {
    /**
     * Export and its cancellation go through this view model; every other request works on the
     * timeline directly.
     */
    private val viewModel: VideoPlayerViewModel by viewModels()
    private lateinit var timelineController: EditTimeline
    private lateinit var player: SkyEditPlayerView

    /**
     * Only the surface callbacks write this, and startPlay will not play while it is false.
     */
    private var isPlayerPrepared: Boolean = false
    /**
     * Set by an early startPlay or a destroyed surface. Cleared by pause and by a startPlay that
     * succeeds.
     */
    private var needPlayWhenPrepared = false
    /**
     * Written only in onPause, recording whether playback was running so onResume can restart it.
     */
    private var needPlayWhenResume = false

    /**
     * The play-state listener fills this with postValue, so observers get the latest state on the
     * main thread.
     */
    private val playingState: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Checked before every change to the play button's visibility, so the listeners leave a
     * disabled button hidden.
     */
    private var enablePlayButton = true
    /**
     * Only the tap handler on the video surface reads this; the play button toggles whatever its
     * value.
     */
    private var enableTouchToPause = true

    val isPlayingLiveData: LiveData<Boolean>
        get() = playingState

    val timeline: EditTimeline
        get() = timelineController

    /**
     * A null descriptor returns null and leaves the timeline unchanged.
     */
    override fun addFilter(desc: SkyEffectDescriptor?): SkyEffect? {
        desc ?: return null
        return timelineController.timeline.addEffect(desc)
    }

    override fun appendAudioTrack(): SkyAudioTrack? {
        return timelineController.timeline.appendAudioTrack()
    }

    override fun appendVideoTrack(): SkyVideoTrack? {
        return timelineController.timeline.appendVideoTrack()
    }

    override fun cancelExport() {
        viewModel.cancel()
    }

    override fun exportVideo(
        file: File,
        encodingParams: SkyEncodingParams,
        needWatermark: Boolean,
        listener: EffectEditListener?
    ) {
        viewModel.exportVideo(timelineController.timeline, file, encodingParams, needWatermark, listener)
    }

    override fun findFilterByName(filterName: String?): SkyEffect? {
        filterName ?: return null
        // An object with this name passes only if it has both the expected type code and the
        // SkyEffect class; tracks and other objects give null.
        return timelineController.timeline.findObjectByName(filterName).let {
            // Object type 3 marks an effect
            if (it != null && it.objectType == 3 && it is SkyEffect) {
                return@let it
            } else {
                return@let null
            }
        }
    }

    override fun findTrackByName(name: String): SkyTrack? {
        return timelineController.timeline.findTrackByName(name)
    }

    /**
     * Durations come in seconds and are truncated to whole milliseconds, e.g. 2.5009 s becomes
     * 2500 ms.
     */
    override fun getAudioDurationMs(): Long {
        return (timelineController.timeline.audioDuration * 1000).toLong()
    }

    /**
     * This reads the player's clock, while getCurrentTimeMs reads the timeline's own current time.
     */
    fun getCurrentPositionMs(): Long {
        return (this.player.getCurrentTime() * 1000).toLong()
    }

    override fun getCurrentTimeMs(): Long {
        return (this.timelineController.timeline.currentTime * 1000).toLong()
    }

    override fun getTimeLineDurationMs(): Long {
        return (this.timelineController.timeline.duration * 1000).toLong()
    }

    override fun getTracks(): Array<SkyTrack>? {
        return timelineController.timeline.getTracks()
    }

    override fun getVideoDurationMs(): Long {
        return (timelineController.timeline.videoDuration * 1000).toLong()
    }

    /**
     * With a cached controller for inputResPath, timelineJSON and timelineConfig are ignored and
     * the existing timeline is reused as is.
     */
    override fun initTimeline(
        timelineJSON: SkyTimelineJSON?,
        timelineConfig: TimelineConfig?,
        inputResPath: String,
    ) {
        timelineController = if (TimelineControllerCache.hasController(inputResPath)) {
            // The !! depends on hasController having returned true for the same path just before.
            TimelineControllerCache.acquire(inputResPath)!!
        } else {
            // A new controller caches material under the app cache directory and is registered so
            // later fragments with the same path can reuse it.
            EditTimeline(inputResPath, "${appContext.cacheDir.absolutePath}${File.separator}sky_material_cache").apply {
                createTimeline(timelineJSON, timelineConfig)
            }.also {
                TimelineControllerCache.register(inputResPath, it)
            }
        }

        // player is lateinit and bound in onViewCreated, so calling initTimeline earlier throws
        // UninitializedPropertyAccessException.
        player.attachTimeline(timelineController.timeline)
        player.setNumberOfLoops(-1)
        player.onPlayStateListener = object : SkyEditPlayerView.OnPlayStateListener{
            override fun onPlayStateChanged(
                v: SkyEditPlayerView,
                state: SkyEditPlayerView.PlayState?
            ) {
                // Only Pause and Playback change anything. view may be null once the view is gone,
                // and then the button update is skipped while the LiveData is still posted.
                when (state) {
                    SkyEditPlayerView.PlayState.Pause -> {
                        if (enablePlayButton)
                            view?.findViewById<AppCompatImageView>(R.id.playButton)?.apply { isVisible = true }
                        playingState.postValue(false)
                    }
                    SkyEditPlayerView.PlayState.Playback -> {
                        if (enablePlayButton)
                            view?.findViewById<AppCompatImageView>(R.id.playButton)?.apply { isVisible = false }
                        playingState.postValue(true)
                    }
                    else -> {}
                }

            }
        }

        player.onCompletionListener = CompletionLogger
        player.onProgressListener = NoOpProgressListener
        player.onSurfaceHolderCallback = object : SurfaceStateAdapter() {
            // This is where a deferred start is carried out: startPlay stored needPlayWhenPrepared
            // while the surface was not ready.
            override fun onSurfaceReady(isPrepared: Boolean) {
                isPlayerPrepared = isPrepared
                Logger.i(
                    TAG,
                    "onSurfaceChanged, isPrepared=$isPrepared, needPlay=$needPlayWhenPrepared"
                )
                if (isPrepared &&
                    needPlayWhenPrepared
                ) startPlay()
            }

            // Marking a replay as pending means the next ready surface calls startPlay, which
            // restarts from time zero, unless pause clears the flag first.
            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                super.surfaceDestroyed(holder)
                isPlayerPrepared = false
                needPlayWhenPrepared = true
            }
        }
    }

    fun isPlaying(): Boolean {
        return player.isPlaying
    }

    override fun numberOfTracks(): Int {
        return this.timelineController.timeline.numberOfTracks()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.video_editor_3_video_player_fragment, container, false)
    }

    /**
     * Order matters here: export is cancelled and playback paused before the cache entry is
     * released, and the release needs initTimeline to have run.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.i(TAG, "onDestroy() is called.")
        cancelExport()
        pause()
        TimelineControllerCache.release(timelineController.inputResPath)
    }

    /**
     * The timeline is detached on every pause, whether or not it was playing, and onResume
     * reattaches it.
     */
    override fun onPause() {
        super.onPause()
        if (isPlaying()) {
            pause()
            if (enablePlayButton) view?.findViewById<AppCompatImageView>(R.id.playButton)?.apply { isVisible = true }
            needPlayWhenResume = true
        } else {
            needPlayWhenResume = false
        }
        player.detachTimeline()
    }

    override fun onResume() {
        super.onResume()
        // Reattaching happens on every resume; playback restarts only if onPause found it playing.
        player.attachTimeline(this.timelineController.timeline)
        if (needPlayWhenResume) {
            resume()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Every player call in this fragment depends on this binding, including initTimeline.
        this.player = view.findViewById(R.id.skyEditPlayerView)
        this.player.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A tap on the video can only pause, never resume.
                if (isPlaying() && enableTouchToPause) {
                    pause()
                }
            }
        })
        view.findViewById<AppCompatImageView>(R.id.playButton)?.isVisible = enablePlayButton
        // The button toggles playback without checking enablePlayButton, which only controls its
        // visibility.
        view.findViewById<AppCompatImageView>(R.id.playButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isPlaying()) {
                    pause()
                } else {
                    resume()
                }
            }
        })
    }

    /**
     * If the fragment is not visible it returns before clearing needPlayWhenPrepared, so a pending
     * start survives. Otherwise the player is paused only when prepared, and the pending start is
     * cancelled either way.
     */
    fun pause() {
        if (!isVisible) {
            Logger.i(TAG, "pause() is called, but fragment is not visible")
            return
        }
        if (isPlayerPrepared) {
            Logger.i(TAG, "pause() is called, but the player not ready.")
            player.pause()
        }
        Logger.i(TAG, "pause() is called normally.")
        needPlayWhenPrepared = false
    }

    override fun reloadFilterByNames(
        filterExport: Modification,
        modificationCollector: ModificationCollector,
        uiInfoMap: Map<String, UIInfoConf?>?
    ) {
        Logger.i(TAG, "reloadFilterByNames() ${filterExport.skyName}")

        // A null skyName list does nothing, and names with no matching effect are skipped.
        filterExport.skyName?.forEach { filterName ->
            findFilterByName(filterName)?.let {

                // The effect's "effectPath" param selects the UI config, e.g. effectPath "fx/a"
                // looks up uiInfoMap["fx/a"]. A null map or null params gives a null config.
                val uiInfoConf = if (uiInfoMap != null && it.params != null) {
                    (it.params["effectPath"] as String?)?.let { effectPath -> uiInfoMap[effectPath] }
                } else {
                    null
                }
                timelineController.reloadFilter(
                    it,
                    modificationCollector,
                    uiInfoConf,
                )
            }
        }
    }

    fun reloadSkyAudioClipByVideoPath(optPath: String, filterExport: Modification) {
        // Substring match: optPath "clip1" matches "video_clip1_a", and only the first matching
        // name is reloaded.
        val name = timelineController.collectClipNames().find { it.contains(optPath) }
        if (name.isNullOrBlank()) {
            return
        }
        Logger.i(TAG, "reloadSkyResByOptPath() ${filterExport.skyName}")
        // Failures are logged and not rethrown, so callers see no error.
        try {
            timelineController.reloadResource(
                listOf(name),
                filterExport.dstPath,
            )
        } catch (e: Exception) {
            Logger.e(TAG, "reloadSkyResByOptPath() failed. skyName = $name", e)
        }
    }

    override fun reloadSkyResByNames(filterExport: Modification) {
        Logger.i(TAG, "reloadClipByNames() ${filterExport.skyName}")
        try {
            // Returning here is inside the try block, so a null skyName just skips both reloads
            // without any log entry.
            val skyName = filterExport.skyName ?: return
            // The same path, trim range, rect and output size go first to the named clips and then
            // to the named filter resources. If the first call throws, the second is skipped.
            timelineController.reloadResource(
                skyName,
                filterExport.dstPath,
                filterExport.trimStartTimeMs,
                filterExport.trimEndTimeMs,
                EditTimeline.toSkyRect(
                    filterExport.rect,
                    filterExport.srcWidth,
                    filterExport.srcHeight
                ),
                width = filterExport.outputWidth,
                height = filterExport.outputHeight,
            )
            timelineController.reloadFilterResByName(
                skyName,
                filterExport.dstPath,
                filterExport.trimStartTimeMs,
                filterExport.trimEndTimeMs,
                EditTimeline.toSkyRect(
                    filterExport.rect,
                    filterExport.srcWidth,
                    filterExport.srcHeight
                ),
                width = filterExport.outputWidth,
                height = filterExport.outputHeight,
            )
        } catch (e: Exception) {
            Logger.e(TAG, "reloadByNames() failed. skyName = ${filterExport.skyName}", e)
        }
    }

    override fun removeFilter(filter: SkyEffect?) {
        timelineController.removeEffect(filter)
    }

    override fun removeTrack(track: SkyTrack) {
        timelineController.timeline.removeTrack(track)
    }

    /**
     * Unlike startPlay, this continues from the current position. It does not check
     * isPlayerPrepared or touch needPlayWhenPrepared.
     */
    fun resume() {
        if (!isVisible) {
            Logger.i(TAG, "resume() is called, but fragment is not visible")
            return
        }
        player.play()
    }

    fun seekTo(currentTimeMs: Long) {
        if (!isVisible) {
            Logger.i(TAG, "seekTo() is called, but fragment is not visible")
            return
        }
        // Milliseconds become seconds for the player, e.g. 1500 ms seeks to 1.5.
        player.seek(currentTimeMs / 1000.0)
    }

    /**
     * This is safe to call before the view exists, since onViewCreated applies the stored flag to
     * the button.
     */
    override fun setEnablePlayButton(enable: Boolean){
        this.enablePlayButton = enable
        view?.findViewById<AppCompatImageView>(R.id.playButton)?.apply { isVisible = this@VideoPlayerFragment.enablePlayButton }
    }

    override fun setEnableTouchToPause(enable: Boolean){
        this.enableTouchToPause = enable
    }

    fun setNumberOfLoops(number: Int) {
        player.setNumberOfLoops(number)
    }

    override fun setWatermarkBtnVisible(visible: Boolean, block: View.OnClickListener?) {
        view?.let { sView ->
            val layoutParent = sView.findViewById<ViewGroup>(R.id.watermarkLayout)
            // A watermark view is requested on every call but added only when it has no parent. If
            // the service returns null, the layout's visibility and click listener stay unchanged.
            val watermarkView = VeServices.getInstance().watermarkService.createWatermarkView(layoutParent)
            watermarkView?.let {
                if (it.parent == null) layoutParent.addView(it)
                if (visible) {
                    layoutParent.visibility = View.VISIBLE
                    layoutParent.setOnClickListener(block)
                } else {
                    layoutParent.visibility = View.GONE
                    layoutParent.setOnClickListener(null)
                }
            }
        }
    }

    /**
     * The readiness check comes first so an early request is remembered for onSurfaceReady. A
     * request made while the fragment is not visible is dropped without setting the flag.
     */
    fun startPlay() {
        if (!isPlayerPrepared) {
            Logger.i(TAG, "play() is called, but the player not ready.")
            needPlayWhenPrepared = true
            return
        }
        if (!isVisible) {
            Logger.i(TAG, "play() is called, but fragment is not visible")
            return
        }
        // Every successful start rewinds to time zero before playing.
        player.seek(0.0)
        player.play()
        Logger.i(TAG, "play() is called normally.")
        needPlayWhenPrepared = false
    }
}
