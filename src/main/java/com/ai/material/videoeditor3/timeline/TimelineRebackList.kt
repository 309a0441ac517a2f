/*
 * Keeps an undo/redo history for an EditTimeline as two parallel lists: timeline JSON snapshots
 * and backup copies of the resource directory. attach must run first, because it sets the paths,
 * clears old backups and records the first step. pushSnapshot drops any steps past the cursor and
 * appends a new one, while undo, redo and jumpTo move the cursor and restore that step's files and
 * JSON.
 */
package com.ai.material.videoeditor3.timeline

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.dralavo.log.Logger
import tv.athena.util.common.FileHelper
import java.io.File

class TimelineRebackList {


    /**
     * 每一步的时间线 JSON 快照
     */
    private var snapshots: MutableList<String> = mutableListOf()

    /**
     * 与快照一一对应的资源目录备份路径
     */
    private var folders: MutableList<String> = mutableListOf()
    /**
     * Index of the current step, which is -1 until attach pushes the first snapshot, so that first
     * push moves it to 0.
     */
    private val cursorLiveData = MutableLiveData<Int>(-1)
    lateinit var timeline: EditTimeline
    lateinit var cacheFolder: String
    lateinit var resPath: String

    fun attach(timelineController: EditTimeline) {
        this.timeline = timelineController
        this.resPath = timelineController.inputResPath

        // Backups sit beside the resource directory, so /a/res becomes /a/res_rebackio, with one
        // numbered subfolder per step.
        cacheFolder = File(resPath).absolutePath + "_rebackio"
        // Clears backups left from an earlier session so the numbered folders start empty.
        deleteRecursively(File(cacheFolder))
        pushSnapshot(timeline.timeline.saveToJson())
    }

    fun jumpTo(index: Int) {
        if (cursorLiveData.value != index) {
            cursorLiveData.value = index
            applyCursor()
        }
    }

    fun undo() {
        if (!canUndo()) {
            return
        }
        cursorLiveData.value = cursorLiveData.value?.minus(1)
        applyCursor()
    }

    fun redo() {
        if (!canRedo()) {
            return
        }
        cursorLiveData.value = cursorLiveData.value?.plus(1)
        applyCursor()
    }

    fun pushSnapshot(v: String) {
        val value = cursorLiveData.value
        if (value != null && value >= 0) {
            for (i in (value + 1) until folders.size) {
                deleteRecursively(File(folders[i]))
            }
            // With cursor 1 and four steps, folders 2 and 3 are deleted and both lists are cut to
            // two entries, so the new step becomes index 2.
            snapshots = snapshots.subList(0, value + 1).toMutableList()
            folders = folders.subList(0, value + 1).toMutableList()
        }
        // Named from the step's index, after the redo branch is dropped, so no live step shares it.
        val folder = this.cacheFolder + File.separator + snapshots.size
        snapshots.add(v)
        folders.add(folder)
        cursorLiveData.value = cursorLiveData.value?.plus(1)
        copyDirectory(resPath, folder)
    }

    fun getHistorySize(): Int = snapshots.size

    /**
     * Before attach the cursor is -1 and the history is empty, so both checks return false.
     */
    fun canUndo(): Boolean = cursorLiveData.value!! > 0

    fun canRedo(): Boolean = cursorLiveData.value!! < snapshots.size - 1

    /**
     * Restores the step at the cursor by copying its backup folder over resPath and then loading
     * its JSON into the timeline; an out-of-range cursor only logs.
     */
    private fun applyCursor() {
        cursorLiveData.value?.let { cursor ->
            if (cursor < 0 || cursor >= folders.size) {
                Logger.d("TimelineRebackList", "cursorLiveData(${cursor}) is out of range(0, ${folders.size})")
                return
            }
            val folder = folders[cursor]
            // Only files present in the backup are written, so other files already in resPath
            // stay.
            copyDirectory(folder, resPath)
            timeline.timeline.loadFromJson(snapshots[cursor])
        }
    }

    /**
     * 删除指定目录下所有文件
     * @param dir 要删除文件的目录
     */
    private fun deleteRecursively(dir: File) {
        // Removes the directory's contents depth-first but not the directory itself, and a null
        // listing, as for a missing path, does nothing.
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                deleteRecursively(file)
                try {
                    file.delete()
                } catch (e: Exception) {
                }
            } else if (file.exists()) {
                // Recursing on a plain file does nothing, since listFiles returns null for it.
                deleteRecursively(file)
                try {
                    file.delete()
                } catch (e: Exception) {
                }
            }
        }
    }


    /**
     * 将源目录下的所有文件拷贝到目标目录下
     * @param src 源目录
     * @param dest 目标目录
     * @return 布尔值
     */
    private fun copyDirectory(src: String, dest: String): Boolean {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            return false
        }

        var src = src
        var dest = dest
        if (!src.endsWith(File.separator)) {
            src = src + File.separator
        }

        if (!dest.endsWith(File.separator)) {
            dest = dest + File.separator
        }

        val srcFile = File(src)

        // 若源目录不存在或不是目录,直接返回
        if (!srcFile.isDirectory) {
            return false
        }

        val destFile = File(dest)
        // 若目标文件夹不存在,则递归创建
        if (!destFile.exists()) {
            destFile.mkdirs()
        }

        // 若目标目录不存在或不是目录,直接返回
        if (!destFile.isDirectory) {
            return false
        }

        val files = srcFile.list()!!

        files.forEach {
            val file = File(src + it)
            if (file.isFile) {
                try {
                    FileHelper.copyFile(src + it, dest + it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (file.isDirectory) {
                // Subdirectories are copied recursively, and a failed file copy is only printed
                // while the method still returns true.
                copyDirectory(src + it, dest + it)
            }
        }
        return true
    }
}
