package com.yy.bi.videoeditor.util

import com.yy.bi.videoeditor.bean.VideoEditBean
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

/** Reads what kind of effect video a uiinfo describes. */
object ImageListUtil {
    /** Merged when the uiinfo has a merged video, a list when it has videos, else null. */
    @JvmStatic
    fun getVideoType(videoConfig: UIInfoConf.VideoConfig?): VideoEditBean.VideoType? = when {
        videoConfig?.mergedVideo != null -> VideoEditBean.VideoType.MERGED_VIDEO
        !videoConfig?.videos.isNullOrEmpty() -> VideoEditBean.VideoType.VIDEO_LIST
        else -> null
    }

    @JvmStatic
    fun getVideoList(videoConfig: UIInfoConf.VideoConfig?): List<UIInfoConf.Video>? = videoConfig?.videos

    /** One timed entry of an effect file: an object with a "duration" in ms. */
    class TimedItem(val duration: Long)

    /** The timed entries of an effect JSON file in document order; empty when unreadable. */
    @JvmStatic
    fun readList(effectPath: String): List<TimedItem> {
        val items = ArrayList<TimedItem>()
        walk(parse(effectPath)) { obj -> obj.optLong("duration", -1).takeIf { it >= 0 }?.let { items.add(TimedItem(it)) } }
        return items
    }

    /** Sets every "duration" in the effect file and its keyframe file to [durationMs]. */
    @JvmStatic
    fun updateDuration(effectPath: String, keyframePath: String, durationMs: Int) {
        for (path in listOf(effectPath, keyframePath)) {
            val root = parse(path) ?: continue
            walk(root) { obj -> if (obj.has("duration")) obj.put("duration", durationMs) }
            File(path).writeText(root.toString())
        }
    }

    private fun parse(path: String): Any? = try {
        JSONTokener(File(path).readText()).nextValue()
    } catch (e: Exception) {
        null
    }

    private fun walk(node: Any?, visit: (JSONObject) -> Unit) {
        when (node) {
            is JSONObject -> {
                visit(node)
                node.keys().forEach { walk(node.opt(it), visit) }
            }
            is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i), visit)
        }
    }
}
