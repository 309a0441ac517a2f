/*
 * Builds the input screen as a vertical LinearLayout created in code, then fills it from the input
 * components and input beans held by BaseUserInputFragment. onCreateView must run before anything
 * reads the container, because it is what assigns rootView, which getContainerView returns.
 * Filling the container clears it and stacks each component's root view with a density-scaled top
 * margin. It then appends the pro-edit entry when enabled, and fires input-change events for
 * components whose bean already holds selected data.
 */
package com.ai.material.videoeditor3.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ai.material.videoeditor3.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean

class UserInputFragment : BaseUserInputFragment() {

    private lateinit var rootView: LinearLayout;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = LinearLayout(context)
        rootView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        rootView.orientation = LinearLayout.VERTICAL

        return rootView
    }

    override fun getContainerView(): LinearLayout {
        return rootView
    }

    override fun addViewToContainer() {
        // Clearing first means a repeated call rebuilds the list instead of appending duplicate
        // views.
        getContainerView().removeAllViews()
        val metrics = appContext.resources.displayMetrics
        val density = metrics.density
        for (component in mInputComponentList) {
            component.setExtras(mMaterialId, mMaterialName)
            val view = component.getRootView()
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            // Converts 10 dp to pixels; at density 2.0 the top margin becomes 20 px.
            layoutParams.topMargin = (10 * density).toInt()
            getContainerView().addView(view, layoutParams)
        }
        if (mShowProEditEntry) {
            val inflater = VeServices.getInstance().getLayoutInflater(context)
            val entryView = inflater.inflate(R.layout.video_editor_3_pro_entry, getContainerView(), false)
            getContainerView().addView(entryView)
            entryView.setOnClickListener(mOnProEditEntryClickListener)
        }

        // Notify components whose input already carries selected data
        val componentCount = mInputComponentList.size
        val inputBeans: List<InputBean?>? = mInputBeanList
        // Beans are paired with components by index, so events are dispatched only when both lists
        // have the same length; a null bean list skips this step entirely.
        if (inputBeans != null && componentCount == inputBeans.size) {
            for (i in 0 until mInputComponentList.size) {
                var bean = mInputBeanList?.get(i)
                if (bean == null) {
                    bean = InputBean()
                }
                if (!TextUtils.isEmpty(bean.selectDataJson)) {
                    mInputComponentList[i].dispatchInputChangeEvent()
                } else if (!bean.multiPath.isNullOrEmpty() && bean.multiPath.any { !TextUtils.isEmpty(it.selectDataJson) }) {
                    mInputComponentList[i].dispatchInputChangeEvent()
                }
            }
        }
    }
}
