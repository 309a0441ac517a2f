/*
 * Reads an effect folder's UI config and effect file into an EffectWrapper, lists the extra videos
 * a UI config places over the background video, and rewrites text inside an effect's JSON files.
 * parse reads uiinfo.conf leniently, so a missing or unreadable config only leaves the wrapper's
 * fields at zero defaults, while exceptions from reading effect0.ofeffect are not caught here.
 * Transform x and y come from multiplying stored parameters by the background video's width and
 * height. The class keeps no state between calls.
 */
package com.ai.material.pro.util

import com.ai.material.pro.bean.EffectWrapper
import com.ai.material.pro.bean.OFEffectInfo
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.timeline.EffectVideoBean
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.bi.videoeditor.util.TextReplaceUtils
import com.yy.bi.videoeditor.utils.FileUtils
import java.io.File
import com.dralavo.log.Logger

/**
 * 效果数据解析器
 */
class EffectDataParser {

    /**
     * 解析图片/视频/气泡的X,Y,Scale定位信息
     */
    private fun parseTransformInfo(params: List<Float>?, width: Int, height: Int): EffectWrapper.TransformInfo? {
        if (params == null) return null

        return EffectWrapper.TransformInfo().apply {
            // Only the first four entries are used; a shorter list leaves the remaining fields at
            // TransformInfo's defaults. For example, [0.5, 0.25] with a 720x1280 background gives
            // x 360 and y 320, with scale and rotate unset.
            for (index in params.indices) {
                when (index) {
                    0 -> x = params[index] * width
                    1 -> y = params[index] * height
                    2 -> scale = params[index]
                    3 -> rotate = params[index]
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * 获取特效中的视频列表
     */
    fun getEffectVideoList(uiInfoConf: UIInfoConf?, inputResPath: String, bgVideoPath: String): ArrayList<EffectVideoBean>? {
        // Stays null when the config or its video list is null or empty; an empty list instead
        // means every video was skipped.
        var list: ArrayList<EffectVideoBean>? = null
        val videos = uiInfoConf?.videoConfig?.videos
        if (!videos.isNullOrEmpty()) {
            val bgAbsolutePath =
                VideoEditOptions.getResAbsolutePath(inputResPath, bgVideoPath)
            list = ArrayList()
            for (video in videos) {
                val videoAbsolutePath = VideoEditOptions.getResAbsolutePath(inputResPath, video.filePath)
                // Skips videos that resolve to null or to the same absolute path as the background
                // video.
                if (videoAbsolutePath != null && videoAbsolutePath != bgAbsolutePath) {
                    val bean = EffectVideoBean()
                    // videoPath is preferred over filePath when set; the bean stores this raw
                    // value, not the resolved absolute path.
                    val videoPath = video.videoPath ?: video.filePath
                    bean.videoPath = videoPath
                    bean.startTime = video.startTime
                    bean.beginTime = video.beginTime
                    bean.endTime = video.endTime
                    bean.audioEnable = video.audioEnable
                    list.add(bean)
                }
            }
        }
        return list
    }

    /**
     * 解析特效参数
     */
    fun parse(effectDir: String, bgVideoDuration: Int, bgVideoWidth: Int, bgVideoHeight: Int): EffectWrapper {

        //气泡配置文件
        val effectFile = File(effectDir, "effect0.ofeffect")

        //UI配置文件
        val uiinfoFile = File(effectDir, "uiinfo.conf")

        var uiInfoConf: UIInfoConf? = null
        // A failure to read uiinfo.conf is swallowed, leaving uiInfoConf null so the fields below
        // fall back to 0f, false or null.
        try {
            uiInfoConf = UIInfoConf.fromFile(uiinfoFile)
        } catch (ignored: Exception) {
        }

        val ofEffectInfo = OFEffectInfo.fromFile(effectFile)

        return EffectWrapper().apply {
            this.effectDir = effectDir
            this.uiInfoConf = uiInfoConf
            this.bgVideoDuration = bgVideoDuration
            this.effectCenterX = uiInfoConf?.centerPointX?.toFloat() ?: 0f
            this.effectCenterY = uiInfoConf?.centerPointY?.toFloat() ?: 0f
            this.effectAspect = uiInfoConf?.aspect?.toFloat() ?: 0f
            this.effectWidth = uiInfoConf?.width?.toFloat() ?: 0f
            this.bgVideoWidth = bgVideoWidth
            this.bgVideoHeight = bgVideoHeight
            this.ofVersion = ofEffectInfo.ofversion
            this.isEditable = uiInfoConf?.editable ?: false

            // Position lock and both transforms are set only when the config has an editable
            // template; otherwise they keep EffectWrapper's defaults.
            uiInfoConf?.editableTemplate?.also { t ->

                //是否不可移动
                this.isPositionFixed = t.positionFixed == 1

                //内圈
                this.innerTransformInfo = parseTransformInfo(t.innerInitParams, bgVideoWidth, bgVideoHeight)?.apply {
                    // Tags this as the inner transform with 1; the outer one below gets 0.
                    type = 1
                }

                //外圈
                this.outerTransformInfo = parseTransformInfo(t.outerInitParams, bgVideoWidth, bgVideoHeight)?.apply {
                    type = 0
                }
            }
        }
    }

    /**
     * 替换特效文字
     */
    fun replaceEffectText(bean: InputBean, effectDir: String?, text: String?) {
        // Does nothing when the text or directory is null, or when the bean has no keys.
        if (text == null || effectDir == null) {
            return
        }
        if (bean.keys != null && bean.keys.size > 0) {
            try {
                val gson = Gson()
                val parser = JsonParser()

                // Serializes the keys list to JSON and parses it back as a JsonArray, the form
                // passed to TextReplaceUtils.replaceText.
                val keysArray =
                    parser.parse(gson.toJson(bean.keys, MutableList::class.java)).asJsonArray

                // bean.path is resolved against effectDir, and that file is read, has its text
                // replaced and is written back in place.
                val jsonAbsolutePath = File(effectDir, bean.path).absolutePath
                val json = FileUtils.readFileToString(jsonAbsolutePath)
                FileUtils.writeStringToFile(jsonAbsolutePath,
                    gson.toJson(TextReplaceUtils.replaceText(text, parser.parse(json), keysArray))
                )
            } catch (e: Exception) {
                // Any failure while reading, parsing or writing is logged and swallowed, so the
                // caller gets no signal.
                Logger.e("EffectDataParser", "replaceEffectText failed.", e)
            }
        }
    }
}
