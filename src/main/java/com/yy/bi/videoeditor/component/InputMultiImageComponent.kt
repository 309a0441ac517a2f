package com.yy.bi.videoeditor.component

import android.content.Context
import android.view.ViewGroup
import com.yy.bi.videoeditor.mediapicker.UriResource

/** An input of several pictures, one per slot of the bean's multiPath. */
class InputMultiImageComponent(context: Context, container: ViewGroup, posInFormList: Int) :
    PickedFileComponent<ArrayList<String>>(context, container, posInFormList, arrayOf("jpg", "png")) {

    fun getSelectedUris(): List<UriResource>? = picked.ifEmpty { null }

    override fun selection(picked: List<UriResource>): ArrayList<String> = picked.mapTo(ArrayList()) { it.uri.toString() }
}
