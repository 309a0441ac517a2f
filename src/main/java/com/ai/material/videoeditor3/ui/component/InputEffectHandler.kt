/*
 * Applies a chosen dropdown effect to an input. When the component has a selected item, it
 * registers the selected item's uiinfo and video files as replacements for the input's own files
 * on the collector. It also copies the selected item's file over the input's file at once.
 * Failures in the first two steps are only logged, and the chain continues. A copy failure is
 * reported to the listener and ends the chain without finish. With no selection, it passes
 * straight to finish.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import androidx.annotation.StringRes
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.utils.FileUtils
import com.dralavo.log.Logger
import java.io.File

class InputEffectHandler(
    private val context: Context,
    inputResourcePath: String,
) : ComponentHandler<InputEffectComponent>() {

    private val resourcePath: String = inputResourcePath
    /**
     * Must be assigned before execute. Otherwise, reading it at the video step throws, and that
     * step's catch only logs the error.
     */
    lateinit var videoInputBean: VideoInputBean

    /**
     * Resolves a path against the template resource directory. The callers apply !! to the result,
     * so a null becomes an exception caught by that step's try.
     */
    private fun resolvePath(relativePath: String?): String? {
        return VideoEditOptions.getResAbsolutePath(resourcePath, relativePath)
    }

    private fun getString(@StringRes id: Int): String {
        return context.getString(id)
    }

    override fun execute(
        inputComponent: InputEffectComponent,
        listener: InputHandlerListener,
        collector: ModificationCollector
    ) {
        val inputBean = inputComponent.inputBean
        val selectEffect = inputComponent.selectedDropdown

        if (selectEffect != null) {
            try {
                // 用选中项的uiinfo替换原有的uiinfo
                val outputJsonFile =
                    File(resolvePath(inputBean.uiinfoPath)!!)
                val templateJsonFile =
                    File(resolvePath(selectEffect.uiinfoPath)!!)
                // Only recorded on the collector here. The file is not touched.
                collector.addFileModification(outputJsonFile, templateJsonFile)
            } catch (e: Exception) {
                // skip error
                Logger.e(
                    TAG,
                    "failed to handle uiinfo, ${selectEffect.uiinfoPath} and ${inputBean.uiinfoPath}",
                    e
                )
            }
            try {
                // 用选中项的视频替换原有的视频
                val outputVFile = File(resolvePath(videoInputBean.videoPath)!!)
                val selectV = File(resolvePath(selectEffect.videoPath)!!)
                collector.addFileModification(outputVFile, selectV)
            } catch (e: Exception) {
                // skip effect error
                Logger.e(
                    TAG,
                    "failed to handle file, ${selectEffect.uiinfoPath} and ${inputBean.uiinfoPath}",
                    e
                )
            }
            // Unlike the two steps above, this copy writes to disk immediately. The modification
            // is then registered with the same file as both target and source.
            try {
                // 把选中项的文件拷贝覆盖原有的文件
                val outputTplFile = File(resolvePath(inputBean.path)!!)
                val selectTpl = resolvePath(selectEffect.path)!!
                FileUtils.copyFile(File(selectTpl), outputTplFile)
                // 拷贝完成后，直接覆盖掉
                collector.addFileModification(outputTplFile, outputTplFile)
            } catch (e: Exception) {
                // copy file error
                Logger.e(
                    TAG,
                    "failed to handle file, ${selectEffect.path} and ${inputBean.path}",
                    e
                )
                VeServices.getInstance().exceptionReporter.report(e)
                val errorMessage = getString(R.string.video_editor_video_exception_copy_fail2)
                listener.onError(
                    inputComponent,
                    VideoEditException(errorMessage, e),
                    null
                )
                // Returns without finish, so no later handler runs and onComplete is not called.
                return
            }
            finish()
        } else finish()
    }

    companion object {
        private const val TAG = "InputEffectHandler"
    }
}
