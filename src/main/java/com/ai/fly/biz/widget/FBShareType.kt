package com.ai.fly.biz.widget

/** Where on Facebook to share: the news feed or the user's story. */
enum class FBShareType {
    FEED, STORY
}
