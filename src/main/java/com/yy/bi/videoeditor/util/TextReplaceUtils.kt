package com.yy.bi.videoeditor.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Puts the user's text into an effect's JSON config in place of its placeholder words. */
object TextReplaceUtils {
    /** Every string value equal to one of [words] becomes [text]; returns the same tree. */
    @JvmStatic
    fun replaceText(text: String, element: JsonElement, words: JsonArray): JsonElement {
        val targets = words.mapNotNull { if (it.isJsonPrimitive) it.asString else null }.toSet()
        return replace(element, text, targets)
    }

    private fun replace(element: JsonElement, text: String, targets: Set<String>): JsonElement = when {
        element is JsonPrimitive && element.isString && element.asString in targets -> JsonPrimitive(text)
        element is JsonObject -> element.apply { entrySet().forEach { it.setValue(replace(it.value, text, targets)) } }
        element is JsonArray -> element.apply { for (i in 0 until size()) set(i, replace(get(i), text, targets)) }
        else -> element
    }
}
