package com.ai.material.pro.bean

import java.io.Serializable

/** One effect category of the pro editor, as the server lists it. */
class EffectCategory : Serializable {
    var type: String = ""
    var name: String = ""

    /** 1: at most one effect of this category at a time, with a "none" item; 2: effects accumulate. */
    var actionType: Int = 0
}
