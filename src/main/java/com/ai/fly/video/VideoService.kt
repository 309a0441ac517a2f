package com.ai.fly.video

/**
 * The video feed. Its status-list queries are on [VideoServiceImpl], where its callers find them;
 * the home fragment and the moment posting calls come with the screens that use them.
 */
interface VideoService
