/*
 * Presents an InputBean's dropdown list as a title row with the current choice, defaulting to the
 * first entry. Tapping the value text or the arrow button opens a single-choice dialog; picking an
 * entry stores it in selectedDropdown, which is marked @Save, updates the text and calls
 * dispatchInputChangeEvent so the handler runs again.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.ai.material.videoeditor3.R
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.widget.VeSingleChoiceDialog

import com.dralavo.log.Logger

import saveme.Save

class InputEffectComponent(context: Context, container: ViewGroup) :
    BaseInputComponent<InputBean.Dropdown>(context, container) {

    @Save
    var selectedDropdown: InputBean.Dropdown? = null

    private var titleView: TextView? = null
    private var valueView: TextView? = null
    private var dropDownButton: ImageButton? = null

    override fun onBindInput(bean: InputBean) {
        updateView()
    }

    /**
     * Returns true for every call, whatever showTips is.
     */
    override fun onInterceptInput(showTips: Boolean): Boolean {
        return true
    }

    override fun initViews() {
        val handler = View.OnClickListener {
            showSingleChoiceDialog()
        }

        valueView?.setOnClickListener(handler)
        dropDownButton?.setOnClickListener(handler)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = inflater.inflate(R.layout.video_editor_3_input_effect, container, false)
        titleView = rootView.findViewById(R.id.title_tv)
        valueView = rootView.findViewById(R.id.value_tv)
        dropDownButton = rootView.findViewById(R.id.drop_down_ib)
        return rootView
    }

    override fun updateView() {
        val inputBean = getInputBean()
        titleView?.text = inputBean.title

        // With no selection yet, the first entry becomes the default; with entries [A, B] the row
        // shows A. Only when there is no selection and no entries does the tips text show.
        if (selectedDropdown == null && inputBean.dropdown != null && inputBean.dropdown.size > 0) {
            selectedDropdown = inputBean.dropdown[0]
        }

        if (selectedDropdown != null) {
            valueView?.text = selectedDropdown?.name
        } else {
            valueView?.text = inputBean.tips
        }
    }

    private fun showSingleChoiceDialog() {
        val bean = getInputBean()
        if (bean.dropdown == null || bean.dropdown.isEmpty()) {
            return
        }

        // Continues only while the fragment has an activity that is neither finishing nor
        // destroyed, since the dialog is built on that activity.
        getFragment().activity?.run {
            if (isFinishing || isDestroyed) null else this
        }?.apply {
            try {
                // checkedNum stays -1 when no name matches; with names [A, B, A] and A selected it
                // ends at 2, because later matches overwrite earlier ones.
                var checkedNum = -1
                val selectedStr = if (selectedDropdown == null) "" else selectedDropdown?.name
                val items = Array(bean.dropdown.size) { "" }
                for (i in bean.dropdown.indices) {
                    items[i] = bean.dropdown[i].name
                    if (selectedStr == bean.dropdown[i].name) {
                        checkedNum = i
                    }
                }

                val dialog = VeSingleChoiceDialog(this)
                dialog.setItems(items.asList(), checkedNum)
                dialog.setOnItemChoiceListener(object : VeSingleChoiceDialog.OnItemChoiceListener {
                    override fun onItemChoice(dialog: VeSingleChoiceDialog, btn: Int, items: List<String>) {
                        // An index outside the dropdown list changes nothing and the dialog is
                        // just dismissed.
                        if (btn >= 0 && btn < bean.dropdown.size) {
                            selectedDropdown = bean.dropdown[btn]
                            valueView?.text = selectedDropdown?.name

                            dispatchInputChangeEvent()
                        }
                        dialog.dismiss()
                    }
                })
                dialog.show()
            } catch (e: Exception) {
                // Failures while building or showing the dialog are only logged, not rethrown.
                Logger.e(TAG, "showSingleChoiceDialog() failed.", e)
            }
        }
    }

    companion object {
        private const val TAG = "InputEffectComponent"
    }
}
