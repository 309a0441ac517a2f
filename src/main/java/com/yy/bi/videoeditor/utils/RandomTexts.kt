package com.yy.bi.videoeditor.utils

import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.File

/** True when the template names a file of ready-made texts for this input. */
fun isRandomTextEnabled(bean: InputBean): Boolean = !bean.randomTextFromFile.isNullOrEmpty()

/**
 * The ready-made texts of [InputBean.randomTextFromFile] under [resDir]: one per non-empty line,
 * the part before the first '+'. Null when the file is not set or can not be read.
 */
fun InputBean.buildRandomTexts(resDir: String?): ArrayList<String>? {
    val path = VideoEditOptions.getResAbsolutePath(resDir, randomTextFromFile) ?: return null
    val file = File(path)
    if (!file.isFile) return null
    return file.readLines().filter { it.isNotEmpty() }.mapTo(ArrayList()) { it.split("+")[0] }
}
