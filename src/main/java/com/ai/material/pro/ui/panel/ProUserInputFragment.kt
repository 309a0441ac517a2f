/*
 * Lays out a material's user input components in one horizontal row: onCreateView builds a
 * full-size LinearLayout as the container, and addViewToContainer refills it from the base class's
 * component list, so onCreateView must run before either container method.
 */
package com.ai.material.pro.ui.panel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ai.material.videoeditor3.ui.BaseUserInputFragment

class ProUserInputFragment : BaseUserInputFragment() {

    private lateinit var rootView: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        rootView = LinearLayout(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setLayoutMode(1)

        return rootView
    }

    override fun addViewToContainer() {
        // Clearing first lets this run again without adding duplicate views.
        rootView.removeAllViews()
        appContext.resources.apply {
            val density = displayMetrics.density
            mInputComponentList.forEachIndexed { i, component ->
                component.setExtras(mMaterialId, mMaterialName)
                component.rootView.let {
                    // Every component but the first gets a 12dp left gap converted to pixels, so
                    // at density 3.0 the gap is 36 pixels.
                    val lp = (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        if (i > 0) {
                            leftMargin = (12 * density).toInt()
                        }
                    }
                    rootView.addView(it, lp)
                }
            }
        }
    }

    override fun getContainerView(): LinearLayout {
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
