/*
 * Lyric input shown as a single cell: it displays only the first lyric line, and taps on the root,
 * value, shadow or tips view all call openLyricActivity. The views are bound in createView, so
 * showLyricText and initViews depend on it having run first.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ai.material.videoeditor3.R
import com.yy.bi.videoeditor.ui.bean.OfLrcInfo

class InputLyricStringCellComponent(context: Context, container: ViewGroup) :
    InputLyricStringComponent(context, container) {


    /**
     * Set in createView; touching these before it runs throws.
     */
    private lateinit var valueTv: TextView
    private lateinit var shadowView: View
    private lateinit var tipsView: View

    /**
     * Shows the first line of the list it is given.
     */
    override fun showLyricText(lyricList: List<OfLrcInfo>?) {
        // A null list and an empty list both show an empty string; a list of three lines shows
        // only the first line's text.
        if (lyricList == null) {
            valueTv.text = ""
        } else {
            valueTv.text = lyricList.firstOrNull()?.text ?: ""
        }
    }

    override fun initViews() {
        val clickListenerProxy = View.OnClickListener {
            openLyricActivity()
        }
        rootView.setOnClickListener(clickListenerProxy)
        valueTv.setOnClickListener(clickListenerProxy)
        shadowView.setOnClickListener(clickListenerProxy)
        tipsView.setOnClickListener(clickListenerProxy)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = inflater.inflate(
            R.layout.video_editor_3_input_lyric_cell,
            container, false
        )
        valueTv = rootView.findViewById(R.id.value_tv)
        shadowView = rootView.findViewById(R.id.shadow_view)
        tipsView = rootView.findViewById(R.id.tips_view)
        return rootView
    }
}
