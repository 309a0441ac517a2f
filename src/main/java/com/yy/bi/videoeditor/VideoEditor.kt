package com.yy.bi.videoeditor

import android.app.Activity
import androidx.fragment.app.Fragment
import com.ai.material.videoeditor3.ui.VideoEditFragment
import com.yy.bi.videoeditor.bean.VideoEditOptions
import java.io.File

/** Entry to the template editor. */
object VideoEditor {
    /** The editor for the unpacked material of [options]; fails when its folder is missing. */
    @JvmStatic
    @Throws(VideoEditException::class)
    fun createEditFragment(activity: Activity, options: VideoEditOptions): Fragment {
        val dir = options.inputResourcePath
        if (dir.isNullOrEmpty() || !File(dir).isDirectory) {
            throw VideoEditException(activity.getString(R.string.video_editor_material_missing), "no material folder $dir")
        }
        return VideoEditFragment.create(options)
    }
}
