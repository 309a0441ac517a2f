/*
 * Finds the resource an input was preset with. selectData is used first when it is a UriResource,
 * a path, or a list led by one; otherwise the first entry of the selectDataJson string is parsed.
 * A path counts only when it names an existing file.
 */
package com.yy.bi.videoeditor.utils

import android.net.Uri
import com.google.gson.JsonParser
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.File

/** The resource an input was preset with: its selectData, else the first path of selectDataJson. */
object ResourceResolver {
    @JvmStatic
    fun resolve(bean: InputBean): UriResource? {
        // A path in selectData that is not a file returns null without trying the JSON; other
        // types and other list heads fall through to it.
        when (val data = bean.selectData) {
            is UriResource -> return data
            is List<*> -> when (val first = data.firstOrNull()) {
                is UriResource -> return first
                is String -> return fileResource(first)
            }
            is String -> return fileResource(data)
        }
        val json = bean.selectDataJson ?: return null
        return try {
            val element = JsonParser.parseString(json)
            val first = if (element.isJsonArray) element.asJsonArray.firstOrNull() else element
            if (first != null && first.isJsonPrimitive) fileResource(first.asString) else null
        } catch (e: Exception) {
            null
        }
    }

    private fun fileResource(path: String): UriResource? {
        val file = File(path)
        return if (file.isFile) UriResource(Uri.fromFile(file), file.length()) else null
    }
}
