/*
 * Saves a component's edited lyric list to disk as JSON, registers the written file with the
 * modification collector, then finishes. The target path comes from the resource root and the
 * input bean's path. Save failures are reported and logged, and completion is still signalled.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.ui.bean.OfLrcInfo
import json.JsonUtils
import com.dralavo.log.Logger
import java.io.File

class InputLyricStringHandler(
    private val context: Context,
    private val inputResourcePath: String
) : ComponentHandler<InputLyricStringComponent>() {
    override fun execute(
        inputComponent: InputLyricStringComponent,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        val bean = inputComponent.getInputBean()
        val lrcData = inputComponent.getLyricList()
        // A null or empty list skips writing and only finishes.
        if (!lrcData.isNullOrEmpty()) {
            try {
                // The lyric list is written back as JSON over the resource it came from
                val saveToFilePath = VideoEditOptions.getResAbsolutePath(inputResourcePath, bean.path)!!
                val data = JsonUtils.toJson(lrcData)
                File(saveToFilePath).writeText(data)
                // Source and target are the same path because the file is overwritten in place.
                modificationCollector.addPathModification(saveToFilePath, saveToFilePath)

            } catch (ex: Exception) {
                VeServices.getInstance()
                    .getExceptionReporter().report(ex)
                Logger.e(TAG, "handleBySelf save json fail", ex)
            }
            // Reached whether the save succeeded or threw, so finish is called in both cases.
            finish()
            return
        }
        finish()
    }

    companion object {
        private const val TAG = "InputLyricStringHandler"
    }
}
