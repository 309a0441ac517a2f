/*
 * A single-line or multi-line text editor screen that a fragment starts for a result and that
 * returns the edited string. launchInput packs an InputBean, the current text and material extras
 * into the intent. onCreate sets the theme and layout, wires the buttons and the text watcher in
 * initViews, then initData reads the extras and configures the EditText's length cap, line mode,
 * character filter and random-text button. confirmInput sends the text back under "CONTENT", which
 * extractContent reads, while cancelAndFinish returns RESULT_CANCELED.
 */
package com.yy.bi.videoeditor.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.yy.bi.videoeditor.common.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.utils.buildRandomTexts
import com.yy.bi.videoeditor.utils.isRandomTextEnabled
import java.util.Locale
import java.util.regex.Pattern
import com.dralavo.log.Logger

class InputStringActivity : FragmentActivity() {
    companion object {
        @Keep
        @JvmStatic
        fun launchInput(
            fragment: Fragment,
            bean: InputBean,
            content: String?,
            requestCode: Int,
            materialId: String?,
            materialName: String?,
            resourcePath: String?
        ) {
            // These extra keys must match the ones initData reads, and "CONTENT" is also the key
            // confirmInput uses for the result.
            val intent = Intent(fragment.context, InputStringActivity::class.java).apply {
                putExtra("INPUT_BEAN", bean)
                putExtra("CONTENT", content)
                putExtra("MATERIAL_ID", materialId)
                putExtra("MATERIAL_NAME", materialName)
                putExtra("RESOURCE_PATH", resourcePath)
            }
            // The result reaches this fragment's onActivityResult with the same requestCode.
            fragment.startActivityForResult(intent, requestCode)
        }

        @Keep
        @JvmStatic
        fun extractContent(data: Intent?): String? {
            // A null intent gives null here, as does a result without the key, such as the empty
            // intent a cancel sends.
            return data?.getStringExtra("CONTENT")
        }
    }

    /**
     * resourcePath, inputBean and content are all set in initData and are only read after onCreate
     * has finished.
     */
    private var resourcePath: String? = null
    private var inputBean: InputBean? = null
    private var content: String? = null

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both down and up events of the back key return true without reaching super, so back does
        // not close this screen and the buttons must be used instead.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun hideKeyboard() {
        // The keyboard is hidden only when some view holds focus and is attached to a window.
        val view = currentFocus
        if (view != null) {
            val windowToken = view.windowToken
            if (windowToken != null) {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    private fun cancelAndFinish() {
        hideKeyboard()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    private fun initData() {
        val materialId = intent.getStringExtra("MATERIAL_ID")
        val materialName = intent.getStringExtra("MATERIAL_NAME")
        resourcePath = intent.getStringExtra("RESOURCE_PATH")
        // The bean carries the field rules: maxLength, tips, multiline, stringType and the data
        // used to build random texts.
        inputBean = intent.getSerializableExtra("INPUT_BEAN") as InputBean
        content = intent.getStringExtra("CONTENT")
        val inputBean = inputBean
        if (inputBean != null) {
            // With maxLength 0 or less, the filters are cleared and the counter is hidden. This
            // reset must happen before applyInputFilter, which appends to the filter array instead
            // of replacing it.
            if (inputBean.maxLength > 0) {
                val etValue = findViewById<EditText>(R.id.etValue)
                etValue.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(inputBean.maxLength))
                val tvLimitLength = findViewById<TextView>(R.id.tvLimitLength)
                tvLimitLength.visibility = View.VISIBLE
            } else {
                val etValue = findViewById<EditText>(R.id.etValue)
                etValue.filters = arrayOf()
                val tvLimitLength = findViewById<TextView>(R.id.tvLimitLength)
                tvLimitLength.visibility = View.GONE
            }
            if (isRandomTextEnabled(inputBean)) {
                val view = findViewById<AppCompatTextView>(R.id.btnRandom)
                view.visibility = View.VISIBLE
            } else {
                val view = findViewById<AppCompatTextView>(R.id.btnRandom)
                view.visibility = View.GONE
            }
            val etValue = findViewById<EditText>(R.id.etValue)
            // The text watcher from initViews is already attached here and fires on this setText,
            // because inputBean has been assigned above.
            etValue.setText(content)
            etValue.hint = inputBean.tips
            // Only the value 1 means multiline, which allows up to 99 lines. Any other value gives
            // one line with a Done action on the keyboard.
            if (inputBean.multiline == 1) {
                etValue.setLines(99)
                etValue.setMaxLines(99)
            } else {
                etValue.setMaxLines(1)
                etValue.setSingleLine(true)
                etValue.imeOptions = EditorInfo.IME_ACTION_DONE
            }
            applyInputFilter(etValue, inputBean)
            val tvLimitLength = findViewById<TextView>(R.id.tvLimitLength)
            // For example, prefilled "abc" with maxLength 10 shows "3/10". The text is set even
            // when the counter is hidden.
            tvLimitLength.text = String.format(Locale.US, "%d/%d", etValue.text.length, inputBean.maxLength)
            runOnUiThread {
                val etValue = findViewById<EditText>(R.id.etValue)
                // This places the cursor after the last character of the prefilled text.
                etValue.setSelection(etValue.text.length)
            }
        }
    }

    private fun initViews() {
        val btnOk = findViewById<AppCompatImageView>(R.id.btnOk)
        btnOk.setOnClickListener { confirmInput() }
        val btnCancel = findViewById<AppCompatImageView>(R.id.btnCancel)
        btnCancel.setOnClickListener { cancelAndFinish() }
        val etValue = findViewById<EditText>(R.id.etValue)
        etValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val inputBean = inputBean
                if (inputBean != null) {
                    val tvLimitLength = findViewById<TextView>(R.id.tvLimitLength)
                    // The counter text is rewritten only while it is visible, that is, only when
                    // maxLength is above 0.
                    if (tvLimitLength.visibility == View.VISIBLE) {
                        val etValue = findViewById<EditText>(R.id.etValue)
                        tvLimitLength.text = etValue.text.length.toString() + "/" + inputBean.maxLength
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        val btnRandom = findViewById<AppCompatTextView>(R.id.btnRandom)
        btnRandom.setOnClickListener {
            val value = findViewById<EditText>(R.id.etValue)
            // A non-empty field asks for confirmation before a random text replaces it, while an
            // empty field is filled at once.
            if (value.text.toString().isNotEmpty()) {
                showRandomTextTips()
            } else {
                fillRandomText()
            }
        }
    }

    private fun confirmInput() {
        val etValue = findViewById<EditText>(R.id.etValue)
        val value = etValue.text.toString()
        if (value.isEmpty()) {
            // An empty value is not returned. The hint, which is the bean's tips, is shown as a
            // toast and the screen stays open.
            VeServices.getInstance().getToastService().showToast(etValue.hint.toString())
            return
        }
        hideKeyboard()
        val intent = Intent().apply {
            putExtra("CONTENT", etValue.text.toString())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Adds at most one pattern filter chosen by stringType. The named types "number", "english"
     * and "chinese" are matched ignoring case.
     */
    private fun applyInputFilter(etValue: EditText, inputBean: InputBean) {
        var editTextFilter: PatternInputFilter? = null
        if (inputBean.stringType.equals("number", ignoreCase = true)) {
            val pattern = Pattern.compile("[0-9]*")
            editTextFilter = PatternInputFilter(pattern)
        } else if (inputBean.stringType.equals("english", ignoreCase = true)) {
            val pattern = Pattern.compile("[a-zA-Z]*")
            editTextFilter = PatternInputFilter(pattern)
        } else if (inputBean.stringType.equals("chinese", ignoreCase = true)) {
            val pattern = Pattern.compile("[\\u4E00-\\u9FA5]*")
            editTextFilter = PatternInputFilter(pattern)
        } else {
            val stringType = inputBean.stringType
            // Any type containing "regular" in any case reaches this branch. The first eight
            // characters are then cut off as if the type began with "regular:", so
            // "regular:[a-f]*" yields the pattern "[a-f]*".
            if (stringType != null && stringType.lowercase(Locale.getDefault()).contains("regular")) {
                try {
                    val subStr = stringType.substring("regular:".length)
                    val pattern = Pattern.compile(subStr)
                    editTextFilter = PatternInputFilter(pattern)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (editTextFilter != null) {
            // The pattern filter is appended after any length filter, so both apply to each edit.
            etValue.filters = etValue.filters + editTextFilter
        }
    }

    /**
     * This cache is built on the first random fill. If building it gives null, it is tried again
     * on the next click.
     */
    private var randomTexts: ArrayList<String>? = null

    private fun fillRandomText() {
        try {
            if (randomTexts == null) {
                randomTexts = inputBean?.buildRandomTexts(resourcePath)
            }
            val randomTextList = randomTexts
            if (randomTextList != null && randomTextList.isNotEmpty()) {
                // The index is in the range 0 to size-1. For example, size 3 and a random value of
                // 0.7 give 2.1, which truncates to index 2.
                val randomIndex = (Math.random() * randomTextList.size).toInt()
                val value = findViewById<EditText>(R.id.etValue)
                // setText runs through the EditText's filters, so a random text may be shortened
                // by the length filter or dropped by the pattern filter.
                value.setText(randomTextList[randomIndex])
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("InputStringComponent", "resetBeanNameWithFile fail", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is held in portrait except on API 26, where the orientation is left
        // unspecified.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The theme must be set before setContentView so that the layout inflates with it.
        // initViews runs before initData so that the watcher sees the prefilled text.
        setTheme(VeServices.getInstance().themeRes)
        setContentView(R.layout.video_editor_input_string_activity)
        initViews()
        initData()
    }

    private fun showRandomTextTips() {
        // The dialog cannot be dismissed by tapping outside. Confirm replaces the text, and cancel
        // keeps it.
        AlertDialog.Builder(this)
            .setMessage(R.string.video_editor_template_random_text_tips)
            .setCancelable(false)
            .setNegativeButton(R.string.video_editor_cancel, null)
            .setPositiveButton(R.string.video_editor_confirm) { _, _ -> fillRandomText() }
            .show()
    }

    /**
     * An InputFilter that accepts an edit only when the resulting whole text matches the pattern
     * or could still grow into a match. It returns the source to keep the edit or an empty string
     * to reject it.
     */
    class PatternInputFilter(val pattern: Pattern) : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
            // Builds the candidate from the text before dstart, the inserted slice, and the text
            // from dend on. The pattern is tested on that string, not on the slice alone.
            val tempStr = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length).toString()
            // For example, with the pattern "\d{3}" the text "12" fails matches() but hits the end
            // of the input, so it is accepted. With "[0-9]*", typing "a" after "12" stops at the
            // "a" and is rejected. A deletion has an empty slice, so it is checked on the text
            // that remains.
            val matcher = pattern.matcher(tempStr)
            //match完整输出或者是partial输出都属于匹配通过的
            return if (matcher.matches() || matcher.hitEnd()) {
                source
            } else {
                ""
            }
        }
    }
}
