package com.yy.bi.videoeditor.pojo.timeline

import com.yy.bi.videoeditor.pojo.uiinfo.FaceMeshConfig

/** A template's timeline as the editor builds it: output parameters, tracks and global effects. */
class TimelineConfig {
    var videoParams = VideoParams()
    var trackList: MutableList<TrackBean> = ArrayList()
    var effectList: MutableList<EffectBean> = ArrayList()

    class VideoParams {
        var width = 0
        var height = 0
        var frameRate = 30.0
        var scaleMode = 0
    }
}

/** A track: type 1 muted video, 2 audio, 3 video with sound. */
class TrackBean {
    var id = 0L
    var name = ""
    var type = 0
    var layerIndex = 0
    var clipList: MutableList<ClipBean>? = null
    var transEffectList: List<TransEffectBean>? = null
    var effectList: List<EffectBean>? = null
}

/** A transition after the clip at index. */
class TransEffectBean {
    var index = 0
    var name = ""
    var path: String? = null
}

class ClipBean {
    var id = 0L
    var type = 0
    var name = ""
    var path = ""
    var speed = 1f
    var volume = 100
    var startTimeMs = 0L
    var trimStartTimeMs = 0L
    var trimEndTimeMs = 0L
    var effectList: List<EffectBean>? = null
}

class EffectBean {
    var id = 0L
    var name = ""
    var path = ""
    var startTimeMs = 0L
    var duration = 0L
    var ofParams: Map<String, Any> = HashMap()
    var faceMeshConfig: FaceMeshConfig? = null
    var faceDetectFiles: List<String>? = null
    var videoList: List<EffectVideoBean>? = null
    var mergedList: List<MergedVideoRect>? = null
    val skyEffectInputConf: List<Any?>? = null
    var hasUserInput = false
}

/** A video an effect plays, with its placement in the effect. */
class EffectVideoBean {
    var name = ""
    var videoPath: String? = null
    var startTime = 0L
    var beginTime = 0L
    var endTime = 0L
    var audioEnable = false
}

class MergedVideoRect {
    var x = 0
    var y = 0
    var width = 0
    var height = 0
}
