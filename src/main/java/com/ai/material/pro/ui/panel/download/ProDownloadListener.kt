/*
 * Callbacks for a download's start, progress, success and failure, each with a tag and typed
 * result.
 */
package com.ai.material.pro.ui.panel.download

interface ProDownloadListener<T> {
    fun onLoading(tag: Any?, result: T?, progress: Float)
    fun onStart(tag: Any?, result: T?)
    fun onSuccess(tag: Any?, result: T?)
    fun onFailure(tag: Any?, result: T?, throwable: Throwable?)
}
