/*
 * Callbacks around an edit: notified before it, given the collected modifications after it, or
 * told it was cancelled.
 */
package com.ai.material.videoeditor3.ui.callback

import com.ai.material.videoeditor3.ui.collector.ModificationCollector

interface ModificationListener {
    /**
     * 修改之前发送通知
     */
    fun preChanged()

    /**
     * 修改之后的回调
     */
    fun onChanged(modificationCollector: ModificationCollector)

    /**
     * 修改取消时调用
     */
    fun onCancel()
}
