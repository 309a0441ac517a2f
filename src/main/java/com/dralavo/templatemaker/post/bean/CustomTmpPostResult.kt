package com.dralavo.templatemaker.post.bean

import com.ai.fly.base.wup.VF.MomentWrap

/**
 * The end of a template post: [ret] 1 posted ([wrap] is the new moment), 2 waiting for the background
 * video, negative a failed step; [code]/[msg] are the server's. Thrown to end a post chain.
 */
class CustomTmpPostResult(
    val ret: Int,
    val code: Int = 0,
    val msg: String? = null,
    val wrap: MomentWrap? = null
) : Exception(msg ?: "post result $ret")
