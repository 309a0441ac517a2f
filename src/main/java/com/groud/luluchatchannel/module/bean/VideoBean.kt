package com.groud.luluchatchannel.module.bean

/** One video of the referral feed. */
class VideoBean(
    val id: Long = 0,
    val title: String? = null,
    val country: String? = null
)
