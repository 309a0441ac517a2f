/*
 * Lets the user choose lyrics for a material input, taking the lyric list from a JSON file at the
 * input's resource path. The list is read once by loadLyricList and cached in lyricList, which is
 * marked @Save. Tapping the title or the value opens InputLyricActivity with that list. When that
 * activity returns OK under firstId, the list it sends back replaces the cache, is shown and
 * triggers a change event. createView fills titleView and valueView, and until it runs the
 * null-safe calls on them do nothing.
 */
package com.ai.material.videoeditor3.ui.component

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.InputLyricActivity
import com.yy.bi.videoeditor.ui.bean.OfLrcInfo
import json.JsonUtils
import com.dralavo.log.Logger
import java.io.File
import saveme.Save

/**
 * 歌词输入类型组件，歌词列表从素材目录下的json文件读取
 */
open class InputLyricStringComponent(context: Context, container: ViewGroup) :
    BaseInputComponent<String>(context, container) {
    companion object {
        private const val TAG = "InputLyricStringCompone"
    }

    private var titleView: TextView? = null
    private var valueView: TextView? = null

    @Save
    private var lyricList: List<OfLrcInfo>? = null

    /**
     * Returns the cached list if there is one; otherwise it reads the file at
     * getResAbsolutePath(inputBean.path) and parses it as a list of OfLrcInfo. Any exception,
     * including a null path hitting the !!, a missing file or bad JSON, is logged and leaves
     * lyricList null, so the next call tries again.
     */
    private fun loadLyricList(): List<OfLrcInfo>? {
        if (lyricList != null) {
            return lyricList
        }
        try {
            val filepath = getResAbsolutePath(inputBean.path)!!
            val content = File(filepath).readText()
            lyricList =
                JsonUtils.fromJson(content, object : TypeToken<List<OfLrcInfo>>() {}.type)
        } catch (e: Exception) {
            Logger.e(TAG, "getLyricList failed.", e)
        }

        return lyricList
    }

    /**
     * Returns only what is cached and never starts a load, so it gives null until a load succeeds
     * or a result arrives.
     */
    open fun getLyricList(): List<OfLrcInfo>? {
        return lyricList
    }

    protected fun openLyricActivity() {
        // If the list cannot be loaded, the tap does nothing and no activity opens.
        val list = loadLyricList() ?: return
        InputLyricActivity.startForResult(
            fragment,
            inputBean,
            list,
            firstId,
            materialId,
            materialName,
            getResourcePath()
        )
    }

    private fun setLyricList(list: List<OfLrcInfo>?) {
        // A null list clears the shown text but keeps the earlier lyricList and sends no change
        // event.
        showLyricText(list)
        if (list != null) {
            lyricList = list
            dispatchInputChangeEvent()
        }
    }

    open fun showLyricText(list: List<OfLrcInfo>?) {
        if (list == null) {
            valueView?.text = ""
            return
        }
        // Only the first lyric is shown; an empty list, or a first item with null text, shows an
        // empty string.
        valueView?.text = list.firstOrNull()?.text.orEmpty()
    }

    override fun onBindInput(bean: InputBean) {
        titleView?.text = bean.title
        valueView?.hint = bean.tips
        // Loading before updateView lets the first lyric appear as soon as the input is bound.
        loadLyricList()
        updateView()
    }

    override fun initViews() {
        valueView?.setOnClickListener {
            openLyricActivity()
        }
        titleView?.setOnClickListener {
            openLyricActivity()
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(
            com.ai.material.videoeditor3.R.layout.video_editor_3_input_lyric,
            container,
            false
        )

        titleView = view.findViewById(com.ai.material.videoeditor3.R.id.title_tv)
        valueView = view.findViewById(com.ai.material.videoeditor3.R.id.value_et)

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results under any other request code are left for other handlers by returning false.
        if (requestCode != firstId && requestCode != getSecondId()) {
            return false
        }

        // Results under the second id, and cancelled results under firstId, are still claimed by
        // returning true but change nothing.
        if (requestCode == firstId && Activity.RESULT_OK == resultCode) {
            setLyricList(InputLyricActivity.getLyricsFromResult(data))
        }
        return true
    }

    override fun updateView() {
        showLyricText(lyricList)
    }

    override fun onInterceptInput(showTips: Boolean): Boolean = true
}
