package com.ai.material.pro.playerview

import com.ai.material.videoeditor3.timeline.TimelineRebackList
import com.ai.material.videoeditor3.ui.playerview.VideoPlayerFragment
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig

/** The pro editor's player, with the edit history: a step per [push], undo and redo, and giving up all steps. */
class VideoPlayerProFragment : VideoPlayerFragment() {
    val rebackList = TimelineRebackList()

    /** The first step is the timeline as opened. */
    override fun initTimeline(timelineJSON: SkyTimelineJSON?, timelineConfig: TimelineConfig?, inputResPath: String) {
        super.initTimeline(timelineJSON, timelineConfig, inputResPath)
        rebackList.attach(timeline)
    }

    fun push() = rebackList.pushSnapshot(timeline.timeline.saveToJson())

    fun resetToPrevious() = rebackList.undo()

    fun resetToNext() = rebackList.redo()

    /** Back to the timeline and files as opened. */
    fun giveupWork() = rebackList.jumpTo(0)
}
