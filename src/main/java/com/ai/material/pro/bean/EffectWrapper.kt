package com.ai.material.pro.bean

import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf

/** An effect placed on the timeline: its unpacked folder, its config and where it sits on the video. */
class EffectWrapper {
    var skyEffectTrackId: String? = null
    var effectDir: String = ""
    var uiInfoConf: UIInfoConf? = null
    var ofVersion: Int = 0

    var bgVideoDuration: Int = 0
    var bgVideoWidth: Int = 0
    var bgVideoHeight: Int = 0

    var effectCenterX: Float = 0f
    var effectCenterY: Float = 0f
    var effectAspect: Float = 0f
    var effectWidth: Float = 0f

    var isEditable: Boolean = false
    var isPositionFixed: Boolean = false

    var outerTransformInfo: TransformInfo? = null
    var innerTransformInfo: TransformInfo? = null

    /** Position in video pixels, scale and rotation of the outer (type 0) or inner (type 1) frame. */
    class TransformInfo {
        var x: Float = 0f
        var y: Float = 0f
        var scale: Float = 1f
        var rotate: Float = 0f
        var type: Int = 0
    }
}
