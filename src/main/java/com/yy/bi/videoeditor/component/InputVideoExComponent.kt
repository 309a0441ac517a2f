package com.yy.bi.videoeditor.component

import android.content.Context
import android.view.ViewGroup
import com.yy.bi.videoeditor.mediapicker.UriResource

/** A video input; a picked picture is turned into a video by InputVideoExHandler. */
class InputVideoExComponent(context: Context, container: ViewGroup, posInFormList: Int) :
    PickedFileComponent<String>(context, container, posInFormList, arrayOf("mp4", "jpg", "png")) {

    fun getSelectedPath(): String? = picked.firstOrNull()?.uri?.path

    override fun selection(picked: List<UriResource>): String = picked[0].uri?.path ?: ""
}
