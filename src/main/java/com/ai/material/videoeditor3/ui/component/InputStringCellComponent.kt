/*
 * A string input cell whose whole area opens the value editor. When the component has no value, it
 * reads its text back from the TextView. The lateinit views are assigned in createView, so the
 * other overrides work only after it has run.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ai.material.videoeditor3.R

class InputStringCellComponent(
    context: Context,
    container: ViewGroup
) : InputStringComponent(context, container) {

    lateinit var valueTv: TextView
    lateinit var shadowView:View
    lateinit var tipsView:View

    /**
     * A null or empty value falls back to the text shown in valueTv; for example, value "" returns
     * whatever label is displayed.
     */
    override fun getValueText(): String? {
        return if (this.value?.isEmpty() != false) {
            valueTv.text.toString()
        } else {
            this.value
        }
    }

    override fun setValueText(text:String?){
        valueTv.text = text
    }

    /**
     * One shared listener on the root view and the three child views makes a tap anywhere in the
     * cell call onValueClicked.
     */
    override fun initViews() {
        val onClick = View.OnClickListener {
            onValueClicked()
        }
        rootView.setOnClickListener(onClick)
        valueTv.setOnClickListener(onClick)
        shadowView.setOnClickListener(onClick)
        tipsView.setOnClickListener(onClick)
    }


    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = inflater.inflate(R.layout.video_editor_3_input_string_cell, container, false)
        valueTv = rootView.findViewById(R.id.value_tv)
        shadowView = rootView.findViewById(R.id.shadow_view)
        tipsView = rootView.findViewById(R.id.tips_view)
        return rootView
    }
}
