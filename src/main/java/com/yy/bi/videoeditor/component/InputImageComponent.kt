/*
 * An image input for jpg and png that stores the first pick's URI string as its selection, or an
 * empty string for a null URI.
 */
package com.yy.bi.videoeditor.component

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import com.yy.bi.videoeditor.mediapicker.UriResource

/** A one-picture input. */
class InputImageComponent(context: Context, container: ViewGroup, posInFormList: Int) :
    PickedFileComponent<String>(context, container, posInFormList, arrayOf("jpg", "png")) {

    fun getImageUri(): Uri? = picked.firstOrNull()?.uri

    /**
     * PickedFileComponent calls this only with a non-empty list, so picked[0] exists.
     */
    override fun selection(picked: List<UriResource>): String = picked[0].uri?.toString() ?: ""
}
