/*
 * Groups the player's abilities into three interfaces. FilterCallback adds, finds, removes and
 * reloads effects. TimelineCallback builds and edits the timeline's tracks, reads its durations
 * and exports it. PlaybackCallback switches on-screen controls.
 */
package com.ai.material.videoeditor3.ui.playerview

import android.view.View
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.skymedia.SkyAudioTrack
import com.yy.skymedia.SkyEffect
import com.yy.skymedia.SkyEffectDescriptor
import com.yy.skymedia.SkyEncodingParams
import com.yy.skymedia.SkyTrack
import com.yy.skymedia.SkyVideoTrack
import listener.EffectEditListener
import java.io.File

/** What the edit screens ask of the player fragment. Times are milliseconds. */
interface VideoPlayerContracts {

    interface FilterCallback {
        /**
         * The result is nullable, so callers check it before use.
         */
        fun addFilter(desc: SkyEffectDescriptor?): SkyEffect?

        fun findFilterByName(filterName: String?): SkyEffect?

        fun removeFilter(filter: SkyEffect?)

        fun reloadFilterByNames(
            filterExport: Modification,
            modificationCollector: ModificationCollector,
            uiInfoMap: Map<String, UIInfoConf?>?
        )

        fun reloadSkyResByNames(filterExport: Modification)
    }

    interface TimelineCallback {
        /**
         * Only inputResPath is non-null; the JSON and the config may be absent.
         */
        fun initTimeline(timelineJSON: SkyTimelineJSON?, timelineConfig: TimelineConfig?, inputResPath: String)

        fun appendAudioTrack(): SkyAudioTrack?

        fun appendVideoTrack(): SkyVideoTrack?

        fun findTrackByName(name: String): SkyTrack?

        fun getTracks(): Array<SkyTrack>?

        fun numberOfTracks(): Int

        fun removeTrack(track: SkyTrack)

        /**
         * These are three separate durations, for audio, video and the whole timeline, all in
         * milliseconds, as is getCurrentTimeMs.
         */
        fun getAudioDurationMs(): Long

        fun getVideoDurationMs(): Long

        fun getTimeLineDurationMs(): Long

        fun getCurrentTimeMs(): Long

        /**
         * Exports the timeline into file with encodingParams. needWatermark chooses whether the
         * watermark goes in, and listener may be null.
         */
        fun exportVideo(file: File, encodingParams: SkyEncodingParams, needWatermark: Boolean, listener: EffectEditListener?)

        fun cancelExport()
    }

    interface PlaybackCallback {
        fun setEnablePlayButton(enable: Boolean)

        fun setEnableTouchToPause(enable: Boolean)

        /**
         * block is the click handler for the watermark button and may be null.
         */
        fun setWatermarkBtnVisible(visible: Boolean, block: View.OnClickListener?)
    }
}
