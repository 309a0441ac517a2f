/*
 * Callbacks a component handler uses to report to its caller: start, progress, cancel state, a
 * failure with an optional retry hook, or completion with the collected modifications.
 */
package com.ai.material.videoeditor3.ui.component

import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.VideoEditException

/**
 * Handler 回调
 */
interface InputHandlerListener {

    fun onStart()
    fun onError(component: BaseInputComponent<*>, exception: VideoEditException, retryListener: RetryListener?)
    fun onComplete(component: BaseInputComponent<*>, handler: ComponentHandler<*>, modificationCollector: ModificationCollector)
    fun onCancel()
    fun isCanceled(): Boolean
    fun onProgress(progress: Int)
}
