package com.groud.luluchatchannel.module.bean

/** One page of the referral feed; [nextId] is sent back as nextid for the next page, -1 after the last. */
class VideoListRsp(val list: List<VideoBean> = emptyList(), val nextId: Int = -1)
