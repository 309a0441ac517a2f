/*
 * Applies the chosen music to a template. The lyric file is rewritten first, then the picked audio
 * is copied over the template's audio file and registered with a trim from 0 to maxLength. When
 * autoSegmenting is set, segmentAudio asks AudioAnalyzer for segment times, writes them as JSON
 * and finishes from its callback; otherwise execute finishes directly. A failed copy or
 * segmentation goes to listener.onError without finish(), while lyric failures are only logged.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.ai.material.videoeditor3.ui.collector.Modification
import com.dralavo.audioanalyzer.AudioAnalyzer
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import effects.LyricFixes
import com.dralavo.log.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 音乐
 */
class InputMusicHandler(
    val context: Context,
    val resourcePath: String
) : ComponentHandler<InputMusicComponent>() {

    companion object {
        private const val TAG = "InputMusicHandler"
    }

    override fun execute(
        inputComponent: InputMusicComponent,
        listener: InputHandlerListener,
        modificationCollector: ModificationCollector
    ) {
        val bean = inputComponent.inputBean
        val inputPath = inputComponent.getMusicFilePath()
        val lyricPath = inputComponent.getLyricPath()
        // No music was picked, so the template's audio, lyric and segment files stay untouched.
        if (inputPath == null) {
            finish()
            return
        }
        Logger.i(TAG, "inputPath=$inputPath")

        // 生成歌词
        processLyric(modificationCollector, inputComponent, lyricPath, bean)

        // 拷贝音乐文件
        try {
            // The audio now lives at the template path, so dst and src of the modification are
            // both that copied file.
            val dstFile = File(getResAbsolutePath(bean.path)!!)
            copyMusicFile(dstFile, inputPath)
            val dst = dstFile.absolutePath
            val src = dstFile.absolutePath
            val modification = Modification(dst, src)
            modification.trimStartTimeMs = 0L
            modification.trimEndTimeMs = bean.maxLength.toLong()
            modificationCollector.addModification(modification)
        } catch (e: VideoEditException) {
            VeServices.getInstance().exceptionReporter.report(e)
            listener.onError(inputComponent, e, null)
            return
        }

        // 自动分段
        if (bean.autoSegmenting) {
            segmentAudio(modificationCollector, bean, inputComponent, listener)
        } else {
            finish()
            return
        }
    }

    fun segmentAudio(collector: ModificationCollector, bean: InputBean, inputComponent: InputMusicComponent, listener: InputHandlerListener) {
        // The template has no segment file path, so there is nothing to write and the handler
        // finishes.
        val segmentFilePath = bean.getMusicSegmentFilePath(resourcePath)
        if (segmentFilePath == null || segmentFilePath.isEmpty()) {
            finish()
            return
        }
        // execute only reaches here after getMusicFilePath() returned non-null. Completion or
        // failure is reported from the listener callbacks below, not when segmentAudio returns.
        AudioAnalyzer.analyzeSegments(inputComponent.getMusicFilePath()!!, object : AudioAnalyzer.SegmentsListener {
            override fun onSegments(timeSegments: ArrayList<Float>) {
                try {
                    val json = JSONObject()
                    // The file holds, for example, {"segments":[0.0,2.5,5.1]} and is registered as
                    // modified in place.
                    json.put("segments", JSONArray(timeSegments))
                    File(segmentFilePath).writeText(json.toString())
                    collector.addPathModification(segmentFilePath, segmentFilePath)
                    finish()
                } catch (e: JSONException) {
                    VeServices.getInstance().exceptionReporter.report(e)
                    val e1 = VideoEditException("auto segment fail(1)", e)
                    listener.onError(inputComponent, e1, null)
                } catch (e: IOException) {
                    VeServices.getInstance().exceptionReporter.report(e)
                    val e1 = VideoEditException("auto segment fail(1)", e)
                    listener.onError(inputComponent, e1, null)
                }
            }

            // The analyzer's message is added to the error text.
            override fun onFailed(msg: String) {
                val e = VideoEditException("auto segment fail, $msg", msg)
                VeServices.getInstance().exceptionReporter.report(e)
                listener.onError(inputComponent, e, null)
            }
        })
    }

    /**
     * 拷贝音乐文件
     */
    @Throws(VideoEditException::class)
    fun copyMusicFile(dstFile: File, srcPath: String) {
        // overwrite = true replaces the template's audio file. FileNotFoundException is an
        // IOException, so it is caught first to get suffix (1). Other IO errors, including the
        // NoSuchFileException thrown by copyTo for a missing source, give (2), and anything else
        // gives (3).
        try {
            File(srcPath).copyTo(dstFile, overwrite = true)
        } catch (e: FileNotFoundException) {
            throw VideoEditException(context.getString(R.string.video_editor_copy_music_error) + "(1)", e)
        } catch (e: IOException) {
            throw VideoEditException(context.getString(R.string.video_editor_copy_music_error) + "(2)", e)
        } catch (e: Exception) {
            throw VideoEditException(context.getString(R.string.video_editor_copy_music_error) + "(3)", e)
        }
    }

    /**
     * 处理歌词
     */
    fun processLyric(collector: ModificationCollector, inputComponent: InputMusicComponent, lyricPath: String, bean: InputBean) {
        // With no lyric chosen, an existing lyric file is emptied to "[]" only while a picked song
        // replaces the default one (the default keeps its restored lyric). It is registered either way.
        if (lyricPath.isEmpty()) {
            // 未选择，歌词文件置空。
            val dstFile = File(bean.getMusicLyric(resourcePath))
            if (dstFile.exists()) {
                try {
                    if (inputComponent.hasMusic()) {
                        dstFile.writeText("[]")
                    }
                    collector.addFileModification(dstFile, dstFile)
                } catch (e: Exception) {
                    Logger.e(TAG, "copy lyric fail(1)", e)
                }
            }
        } else {
            // lyricPath is read as a lyric file path. Its text is shifted by the clip start and
            // wrapped, then written over the template lyric file.
            try {
                val musicBean = inputComponent.musicBean
                val chosenLyricFile = File(lyricPath)
                val lyricFile = File(bean.getMusicLyric(resourcePath))
                if (chosenLyricFile.exists() && lyricFile.exists()) {
                    // Without a musicBean the clip start is 0, so lyric times are not shifted.
                    val clipStartTime = musicBean?.clipStartTime ?: 0
                    val text = LyricFixes.fixLyric(chosenLyricFile.getPath(), clipStartTime, bean.autoWrapLength)
                    lyricFile.writeText(text) // 把处理完的歌词，重新写回去。
                } else {
                    // If either file is missing, the template lyric is reset to "[]". When the
                    // template lyric itself is missing, this creates it.
                    lyricFile.writeText("[]")
                }
                // 无论如何，歌词文件都有修改，要拷贝。
                collector.addFileModification(lyricFile, lyricFile)
            } catch (e: Exception) {
                Logger.e(TAG, "copy lyric fail(2)", e)
            }
        }
    }

    fun getResAbsolutePath(path: String?): String? {
        return VideoEditOptions.getResAbsolutePath(resourcePath, path)
    }
}
