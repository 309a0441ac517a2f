package com.groud.luluchatchannel.module.bean

/** The referral feed's answer: [code] zero or above is success, a negative code comes with [msg]. */
class ChResult<T>(val code: Int = 0, val msg: String? = null, val data: T? = null)
