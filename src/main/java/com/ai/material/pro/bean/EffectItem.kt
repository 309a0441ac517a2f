package com.ai.material.pro.bean

import com.yy.bi.videoeditor.pojo.InputBean
import java.io.Serializable

/**
 * One effect of a category. [videoSource] is the URL of its zip and [effImg] of its thumbnail;
 * the rest is the local state the list keeps: [status]/[fontStatus] -1 not downloaded,
 * 0 downloading, 1 ready, 2 failed.
 */
class EffectItem : Serializable {
    /** -1 is the "none" item, 0 the built-in default effect. */
    var id: Int = 0
    var type: String? = null
    var name: String? = null
    var effImg: String? = null
    var videoSource: String? = null
    var inputList: List<InputBean>? = null

    var effType: String = ""
    var actionType: Int = 0
    var status: Int = -1
    var effectZipPath: String? = null
    var fontStatus: Int = -1
    var fontPath: String? = null
    var fontUrl: String? = null
}
