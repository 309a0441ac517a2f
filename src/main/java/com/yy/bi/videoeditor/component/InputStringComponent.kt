/*
 * A text input that shows the input title and opens InputStringActivity on tap with the current
 * text and pickRequestCode. onPickResult accepts only that code with RESULT_OK. It puts the
 * returned text into the field, the title view and the bean's selectData, then runs the handler
 * chain. validate fails on empty text unless the bean sets ignoreValid.
 */
package com.yy.bi.videoeditor.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.InputStringActivity

/** A text input: tapping it opens the text screen, whose result becomes the text. */
class InputStringComponent(context: Context, container: ViewGroup, posInFormList: Int) :
    BaseInputComponent<String>(context, container, posInFormList) {
    private var rootView: View? = null
    private var titleView: TextView? = null
    /**
     * Starts empty, so validate fails until the text screen returns something.
     */
    private var text: String = ""

    fun getText(): String = text

    override fun getView(): View? = rootView

    override fun inflateView(layoutInflater: LayoutInflater, container: ViewGroup) {
        // Reuses the image input's row layout; only its title_tv is looked up.
        rootView = layoutInflater.inflate(R.layout.video_editor_input_img, container, false)
        titleView = rootView?.findViewById(R.id.title_tv)
    }

    override fun bindData(bean: InputBean) {
        titleView?.text = bean.title
    }

    override fun bindListeners(context: Context) {
        rootView?.setOnClickListener {
            InputStringActivity.launchInput(fragment, inputBean, text, pickRequestCode, materialId, materialName, inputResourcePath)
        }
    }

    override fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != pickRequestCode || resultCode != Activity.RESULT_OK) return false
        // A null content from the text screen keeps the old text and reports the result as not
        // handled.
        text = InputStringActivity.extractContent(data) ?: return false
        titleView?.text = text
        updateSelectData(text)
        notifyInputChanged()
        return true
    }

    override fun validate(byPrompt: Boolean): Boolean {
        if (text.isEmpty() && !inputBean.ignoreValid) {
            if (byPrompt) VeServices.getInstance().toastService.showToast(inputBean.tips)
            return false
        }
        return true
    }
}
