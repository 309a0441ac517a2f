/*
 * A form row that holds one string value. Tapping the title or the value opens a date picker, a
 * time picker or a separate text-entry activity, chosen by the bound bean's stringType. Each path
 * stores its text in value and copies it to the label through updateView, and most of them also
 * call dispatchInputChangeEvent. On bind, a value that is already set takes precedence; otherwise
 * the first dropdown entry's name is used, after first being replaced by a random text when that
 * feature is enabled. Text passed to setPendingValue reopens the editor on the next resume.
 */
package com.ai.material.videoeditor3.ui.component

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ai.material.videoeditor3.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.InputStringActivity
import com.yy.bi.videoeditor.utils.TextWrapUtils
import com.yy.bi.videoeditor.utils.buildRandomTexts
import com.yy.bi.videoeditor.utils.isRandomTextEnabled
import saveme.Save
import com.dralavo.log.Logger
import java.util.Calendar
import java.util.Locale

open class InputStringComponent(context: Context, container: ViewGroup) : BaseInputComponent<String>(context, container) {

    private var titleView: TextView? = null
    private var valueView: TextView? = null

    @Save
    @JvmField
    var value: String? = null

    // Text to reopen in the editor on the next resume
    private var pendingValue: String? = null

    /**
     * All picker fields start at -1, meaning unset. The first dialog seeds them from the current
     * clock, and later dialogs reopen on the last values picked.
     */
    private var year = -1
    private var month = -1
    private var day = -1
    private var hour = -1
    private var minute = -1

    /**
     * A null or empty value falls back to the label's current text, so validation and the editor
     * both see whatever is displayed.
     */
    open fun getValueText(): String? {
        return value.takeIf { !it.isNullOrEmpty() } ?: valueView?.text.toString()
    }

    protected fun onValueClicked() {
        when (inputBean.stringType) {
            "date" -> showDatePicker()
            "time" -> showTimePicker()
            else -> launchEditor(getValueText())
        }
    }

    private fun wrapText(inputBean: InputBean, text: String): String {
        // Wrapping applies only to multiline inputs with a positive autoWrapLength that the text
        // exceeds. For example, with a length of 10, a 25-character text is wrapped and a
        // 10-character text is returned unchanged.
        return if (inputBean.multiline == 1 && inputBean.autoWrapLength > 0 && text.length > inputBean.autoWrapLength) {
            TextWrapUtils.wrapText(text, inputBean.autoWrapLength)
        } else text
    }

    open fun setPendingValue(pendingValue: String?) {
        this.pendingValue = pendingValue
    }

    fun resetNameFromFile(inputBean: InputBean) {
        try {
            val textList = inputBean.buildRandomTexts(resourcePath)
            if (!textList.isNullOrEmpty()) {
                // Math.random() lies in [0,1), so the index is always below size. For 3 texts, a
                // random value of 0.99 gives 2.97, which truncates to 2.
                val textIdx = (Math.random() * textList.size).toInt()
                // This writes into the first dropdown entry. Any exception, including one from a
                // missing entry, is logged and swallowed.
                inputBean.dropdown[0].name = wrapText(inputBean, textList[textIdx])
            }
        } catch (e: Exception) {
            Logger.e(TAG, "resetBeanNameWithFile fail", e)
        }
    }

    private fun showDatePicker() {
        val activity = fragment.activity ?: return
        if (year < 0) {
            val calendar = Calendar.getInstance()
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
        }
        DatePickerDialog(activity, R.style.VideoEditorTheme_DatePickerDialog, { _, y, m, d ->
            year = y
            month = m
            day = d
            // DatePicker months are zero-based, hence m + 1: month 0 is written as 01, and each
            // field is zero-padded to at least two digits.
            value = String.format(Locale.US, "%02d-%02d-%02d", y, m + 1, d)
            updateView()
            dispatchInputChangeEvent()
        }, year, month, day).show()
    }

    private fun launchEditor(currentText: String?) {
        InputStringActivity.launchInput(fragment, inputBean, currentText, firstId, materialId, materialName, resourcePath)
    }

    private fun showTimePicker() {
        val activity = fragment.activity ?: return
        if (hour < 0) {
            val calendar = Calendar.getInstance()
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
        }
        TimePickerDialog(activity, R.style.VideoEditorTheme_DatePickerDialog, { _, h, m ->
            hour = h
            minute = m
            // The dialog runs in 24-hour mode (the true argument), so 9:05 in the evening is
            // stored as "21:05".
            value = String.format(Locale.US, "%02d:%02d", hour, minute)
            updateView()
            dispatchInputChangeEvent()
        }, hour, minute, true).show()
    }

    open fun setValueText(text: String?) {
        valueView?.text = text
    }

    override fun onInterceptInput(showTips: Boolean): Boolean {
        // Validation fails only when it is not ignored and the text is empty. A toast is shown
        // only if showTips is set.
        if (inputBean.ignoreValid) return true
        if (getValueText().isNullOrEmpty()) {
            if (showTips) VeServices.getInstance().toastService.showToast(inputBean.tips)
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        pendingValue?.let { text ->
            rootView.post {
                launchEditor(text)
                pendingValue = null
            }
        }
    }

    override fun onBindInput(inputBean: InputBean) {
        titleView?.text = inputBean.title
        valueView?.hint = inputBean.tips
        // A value that is already set is shown and announced at once, without reading the
        // dropdown.
        if (value != null) {
            updateView()
            dispatchInputChangeEvent()
        } else {
            val fromFile = isRandomTextEnabled(inputBean)
            if (fromFile) {
                resetNameFromFile(inputBean)
            }
            try {
                // Both branches take the first dropdown name, but only the random-text branch
                // dispatches a change event. A missing entry throws here, and value stays null.
                if (fromFile) {
                    value = inputBean.dropdown[0].name
                    updateView()
                    dispatchInputChangeEvent()
                } else {
                    value = inputBean.dropdown[0].name
                    updateView()
                }
            } catch (e: Exception) {
                Logger.exception(TAG, "InputStringComponent initData failed", e)
            }
        }
    }

    override fun initViews() {
        val listener = View.OnClickListener { onValueClicked() }
        valueView?.setOnClickListener(listener)
        titleView?.setOnClickListener(listener)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val v = inflater.inflate(R.layout.video_editor_3_input_string, container, false)
        titleView = v.findViewById(R.id.title_tv)
        valueView = v.findViewById(R.id.value_et)
        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Both ids are claimed, returning true so no other component handles them. Only an OK
        // result for firstId updates the value, so a cancel leaves it unchanged.
        if (requestCode != firstId && requestCode != secondId) return false
        if (requestCode == firstId && resultCode == Activity.RESULT_OK) {
            value = InputStringActivity.extractContent(data)
            updateView()
            dispatchInputChangeEvent()
        }
        return true
    }

    override fun updateView() {
        setValueText(value)
    }

    companion object {
        private const val TAG = "InputStringComponent"
    }
}
