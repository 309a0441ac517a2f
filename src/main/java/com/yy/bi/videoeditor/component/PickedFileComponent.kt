/*
 * Base for inputs filled from the media picker. It inflates the shared video_editor_input_img row
 * and sends taps on the row or its preview to the picker, with this input's pickRequestCode,
 * extensions and the bean's maxLength. onPickResult keeps the picks, loads the first into the
 * preview, stores the subclass's selection in the bean and runs the handler chain. picked is the
 * shared state. It starts empty, only a non-empty result replaces it, and validate checks it.
 */
package com.yy.bi.videoeditor.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.utils.ClickThrottle
import java.io.Serializable

/**
 * An input filled by picking files with the app's picker: a title and a preview of the first
 * pick; tapping either opens the picker for [extensions].
 */
abstract class PickedFileComponent<T : Serializable>(
    context: Context,
    container: ViewGroup,
    posInFormList: Int,
    private val extensions: Array<String>
) : BaseInputComponent<T>(context, container, posInFormList) {
    private var rootView: View? = null
    private var titleView: TextView? = null
    private var previewView: ImageView? = null
    protected var picked: List<UriResource> = emptyList()

    override fun getView(): View? = rootView

    override fun inflateView(layoutInflater: LayoutInflater, container: ViewGroup) {
        rootView = layoutInflater.inflate(R.layout.video_editor_input_img, container, false)
        titleView = rootView?.findViewById(R.id.title_tv)
        previewView = rootView?.findViewById(R.id.choose_tv)
    }

    override fun bindData(bean: InputBean) {
        titleView?.text = bean.title
    }

    override fun bindListeners(context: Context) {
        // The row and the preview share this one listener, so the throttle covers taps on either.
        val onClick = View.OnClickListener {
            if (!ClickThrottle.isFastClick(500)) {
                iMediaPicker.justSingleMediaPickerForResult(host, pickRequestCode, extensions, inputBean.maxLength)
            }
        }
        rootView?.setOnClickListener(onClick)
        previewView?.setOnClickListener(onClick)
    }

    override fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Another input's request code or a non-OK result returns false without reading data.
        if (requestCode != pickRequestCode || resultCode != Activity.RESULT_OK) return false
        val result = iMediaPicker.parseImageResults(requestCode, resultCode, data)
        // A null or empty parse counts as unhandled and keeps the earlier picks and preview, so
        // the input is not cleared.
        if (result.isNullOrEmpty()) return false
        picked = result
        previewView?.let { Glide.with(it).load(result[0].uri).centerCrop().into(it) }
        updateSelectData(selection(result))
        notifyInputChanged()
        return true
    }

    /** What is stored in the bean's selectData for these picks. */
    protected abstract fun selection(picked: List<UriResource>): T

    override fun validate(byPrompt: Boolean): Boolean {
        // ignoreValid lets an optional input pass with nothing picked.
        if (picked.isEmpty() && !inputBean.ignoreValid) {
            if (byPrompt) VeServices.getInstance().toastService.showToast(inputBean.tips)
            return false
        }
        return true
    }
}
