/*
 * One callback through which a reported error can be retried.
 */
package com.ai.material.videoeditor3.ui.component

/**
 * 重试
 */
interface RetryListener {
    fun onRetry()
}
