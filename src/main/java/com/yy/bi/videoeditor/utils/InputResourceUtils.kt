package com.yy.bi.videoeditor.utils

import android.net.Uri
import com.google.gson.JsonParser
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.File

/** The files a multi-slot input was preset with (selectDataJson), as picker results. */
object InputResourceUtils {
    /**
     * One file per slot from each slot's selectDataJson (its first path), else every path of the
     * input's own selectDataJson. Paths that are not existing files are skipped.
     */
    @JvmStatic
    fun getDefaultResources(bean: InputBean): List<UriResource> {
        val slots = bean.multiPath
        val paths = if (!slots.isNullOrEmpty()) {
            slots.mapNotNull { parsePaths(it.selectDataJson).firstOrNull() }
        } else {
            parsePaths(bean.selectDataJson)
        }
        return paths.mapNotNull { path ->
            val file = File(path)
            if (file.isFile) UriResource(Uri.fromFile(file), file.length()) else null
        }
    }

    private fun parsePaths(json: String?): List<String> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val element = JsonParser.parseString(json)
            val items = if (element.isJsonArray) element.asJsonArray.toList() else listOf(element)
            items.filter { it.isJsonPrimitive }.map { it.asString }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
