/*
 * Writes the user's text into a template file. execute finishes early when there is no text or no
 * destination path. With multiline set, long text is wrapped to autoWrapLength. When keys are
 * given, the key words in the template's JSON are replaced with the text and the result is written
 * back. Read or replace failures go to onError without finish(). The destination path is
 * registered as modified whenever no error occurs.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.utils.TextWrapUtils
import com.yy.bi.videoeditor.util.TextReplaceUtils
import com.dralavo.log.Logger
import java.io.File

/**
 * 字符串
 */
class InputStringHandler(
    val context: Context,
    val resourcePath: String
) : ComponentHandler<InputStringComponent>() {

    companion object {
        private const val TAG = "VideoEditor3.0"
    }

    override fun execute(
        inputComponent: InputStringComponent,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        val bean = inputComponent.inputBean
        var editText = inputComponent.getValueText()
        if (editText == null) {
            Logger.i(TAG, "InputStringHandler 用户没输入内容")
            finish()
            return
        }

        val dstFilePath = VideoEditOptions.getResAbsolutePath(resourcePath, bean.path)
        if (dstFilePath == null) {
            Logger.i(TAG, "InputStringHandler bean.path 为空")
            finish()
            return
        }

        // 如果开启了，就自动换行
        if (bean.multiline == 1) {
            // Wrapping needs multiline == 1 and a positive limit. With limit 8, a 20-character
            // text is wrapped, while 8 characters or fewer stay as they are.
            if (bean.autoWrapLength > 0 && editText.length > bean.autoWrapLength) {
                editText = TextWrapUtils.wrapText(editText, bean.autoWrapLength)
            }
        }

        val keys = bean.keys
        if (keys != null && keys.size > 0) {
            // 按 keys 替换特效文件中的文字
            val dstFile = File(dstFilePath)
            // The template's own file is kept aside once, so each text replaces the key words in
            // the original rather than in the file an earlier text has already filled.
            val originalFile = File("$dstFilePath.bak")
            var json: String? = null
            // A missing destination leaves json null and ends in the read error below.
            if (dstFile.exists()) {
                val hadBackup = originalFile.exists()
                try {
                    if (!hadBackup) dstFile.copyTo(originalFile)
                    json = originalFile.readText()
                } catch (e: Exception) {
                    // Only a backup made by this call is removed on failure, so an earlier backup
                    // is kept.
                    if (!hadBackup) originalFile.delete()
                    VeServices.getInstance().getExceptionReporter().report(e)
                }
            }
            // json stays null when the file does not exist or cannot be read.
            if (json == null) {
                val message = String.format(context.getString(R.string.video_editor_read_file_error, dstFilePath))
                val exception = VideoEditException(message, "InputStringHandler Can not read file.$dstFilePath")
                listener.onError(inputComponent, exception, null)
                return
            }
            try {
                val gson = Gson()
                val parser = JsonParser()
                // The keys are serialized to JSON and parsed back to get a JsonArray of the words
                // to replace.
                val filterWords = parser.parse(gson.toJson(bean.keys, MutableList::class.java)).getAsJsonArray()
                val element = parser.parse(json)
                // The result of replaceText on the parsed tree is serialized by Gson and
                // overwrites the destination. The .bak copy is left as it was.
                val newJson = gson.toJson(TextReplaceUtils.replaceText(editText, element, filterWords))
                dstFile.writeText(newJson)
            } catch (e: Exception) {
                // 替换失败，提示用户
                VeServices.getInstance().getExceptionReporter().report(e)
                val message = context.getString(R.string.video_editor_replace_word_fail)
                val exception = VideoEditException(message, e)
                listener.onError(inputComponent, exception, null)
                return
            }
        }
        // Without keys the text is not written anywhere, but the unchanged file is still
        // registered.
        modificationCollector.addPathModification(dstFilePath, dstFilePath)
        finish()
    }
}
