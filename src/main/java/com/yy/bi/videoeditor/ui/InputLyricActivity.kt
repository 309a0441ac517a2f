/*
 * Edits a list of lyric lines, one EditText row per OfLrcInfo, and hands the edited list back to
 * the fragment that started it. startForResult packs the InputBean, the lines and the resource
 * path into the intent. onCreate builds the views, then initData copies those extras into
 * lyricList, which the adapter binds; each row's EditText is tagged with its position. Tapping a
 * row makes it the current one and attaches the single shared textWatcher, which writes edits back
 * into lyricList at that tag. The current-row fields must be reset through clearEditState before
 * another row takes over, and also when the keyboard closes or the activity pauses.
 */
package com.yy.bi.videoeditor.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dralavo.commonutil.util.SpUtil
import com.gyf.barlibrary.ImmersionBar
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.common.R
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.ui.bean.OfLrcInfo
import com.yy.bi.videoeditor.utils.SoftKeyboardUtil
import com.dralavo.log.Logger

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

open class InputLyricActivity : FragmentActivity() {

    companion object {
        /**
         * The list must be an ArrayList or null for the cast; the keys are read back by initData
         * under the same names.
         */
        @JvmStatic
        fun startForResult(
            fragment: Fragment,
            inputBean: InputBean,
            lyricList: List<OfLrcInfo>?,
            requestCode: Int,
            materialId: String?,
            materialName: String?,
            resourcePath: String?
        ) {
            val intent = Intent(fragment.context, InputLyricActivity::class.java).apply {
                putExtra("INPUT_BEAN", inputBean)
                putParcelableArrayListExtra("CONTENT", lyricList as ArrayList<OfLrcInfo>?)
                putExtra("MATERIAL_ID", materialId)
                putExtra("MATERIAL_NAME", materialName)
                putExtra("RESOURCE_PATH", resourcePath)
            }
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Returns the list that saveAndFinish stores on RESULT_OK; null when data is null or has
         * no "CONTENT", as with the cancel path.
         */
        @JvmStatic
        fun getLyricsFromResult(data: Intent?): MutableList<OfLrcInfo>? =
            data?.getParcelableArrayListExtra("CONTENT")

        /**
         * Uses the focused view's window token, so nothing happens when activity is null or no
         * view has focus.
         */
        fun hideKeyboard(activity: Activity?) {
            activity?.let { act ->
                act.currentFocus?.windowToken?.let {
                    (act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(it, 0)
                }
            }
        }
    }

    /**
     * Reads inputBean while being built, so holders can only be created after initData has
     * assigned it; listeners are shared activity-level objects, not per row.
     */
    inner class MultiTextViewHolder internal constructor(itemView: View) : BaseViewHolder(itemView) {
        var titleTv: TextView = itemView.findViewById(R.id.title)
        var editText: EditText = itemView.findViewById(R.id.value_et)
        var clearBtn: ImageView = itemView.findViewById(R.id.value_et_clear)

        init {
            editText.hint = inputBean.tips
            // With autoWrapLength 0 or below no filter is set and row length is unbounded.
            if (inputBean.autoWrapLength > 0) {
                // The one-element array replaces any filters the layout gave the EditText.
                val filters = arrayOfNulls<InputFilter>(1)
                filters[0] = InputFilter.LengthFilter(inputBean.autoWrapLength)
                editText.filters = filters
            }
            editText.setOnTouchListener(touchListener)
            editText.onFocusChangeListener = focusChangeListener
            clearBtn.setOnClickListener(clickListener)
        }
    }

    private var immersionBar: ImmersionBar? = null

    private val handler: Handler = Handler(Looper.getMainLooper())
    private val focusChangeListener: View.OnFocusChangeListener = object : View.OnFocusChangeListener {

        // On gaining focus, moves the caret to the end of the text 10 ms later via the main-thread
        // handler; losing focus does nothing.
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (v is EditText && hasFocus) {
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        v.setSelection(v.text.length)
                    }
                }, 10)
            }
        }

    }
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        // Always returns false so the EditText still handles the touch itself; only ACTION_UP on a
        // row that is not already current switches the edit state.
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            //ignore touch events on the current edittext
            if (currentEditText === v) {
                return false
            }

            if (event.action == MotionEvent.ACTION_UP) {
                // clear the previous editing state first
                clearEditState()

                // Expects the counter, clear button and EditText to be siblings under the touched
                // view's parent.
                val p = v.parent as View
                counterTv = p.findViewById(R.id.value_et_length)
                counterTv?.setVisibility(View.VISIBLE)
                clearView = p.findViewById(R.id.value_et_clear)
                clearView?.setVisibility(View.VISIBLE)
                currentEditText = p.findViewById(R.id.value_et)
                currentEditText?.addTextChangedListener(textWatcher)
                updateCounter()
            }
            return false
        }
    }
    /**
     * Empties the current row in both lyricList and the view; setText("") also fires textWatcher,
     * which writes the same empty string.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (currentEditText != null) {
                // The tag is the adapter position set in onBindViewHolder; the size check skips a
                // stale index.
                val tag = currentEditText!!.getTag() as Int
                if (tag < lyricList.size) {
                    lyricList.get(tag).text = ""
                }
                currentEditText!!.setText("")
                updateCounter()
            }
        }
    }
    /**
     * One instance, attached only to the current EditText and detached in clearEditState, so edits
     * are never written under another row's index.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            if (currentEditText != null) {
                val tag = currentEditText!!.tag as Int
                if (tag < lyricList.size) {
                    lyricList.get(tag).text = s.toString()
                    Logger.i("InputLyricActivity", "change $tag->$s")
                    updateCounter()
                }
            }
        }

    }
    /**
     * Closing the soft keyboard ends editing of the current row.
     */
    private val softKeyboardListener: SoftKeyboardUtil.OnSoftKeyboardListener = object : SoftKeyboardUtil.OnSoftKeyboardListener {
        override fun onSoftKeyboardOpened(keyboardHeightInPx: Int) {
        }

        override fun onSoftKeyboardClosed() {
            clearEditState()
        }
    }

    /**
     * Assigned only in initData when the bean and its path are valid; view holders, updateCounter
     * and loadRandomText all read it.
     */
    private lateinit var inputBean: InputBean
    private var keyboardWatcher: SoftKeyboardUtil? = null

    private val adapter: LyricAdapter = LyricAdapter()
    /**
     * These three fields describe the row being edited and are null when no row is current.
     */
    private var counterTv: TextView? = null
    private var clearView: View? = null
    private var currentEditText: EditText? = null
    private var resourcePath: String? = null

    /**
     * Backs both the adapter and the result; OfLrcInfo entries are changed in place.
     */
    private var lyricList: MutableList<OfLrcInfo> = mutableListOf<OfLrcInfo>()

    /**
     * initViews attaches the adapter while lyricList is still empty; initData fills it before the
     * first layout pass.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 8.0 keeps the orientation unspecified, other versions use portrait
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(VeServices.getInstance().themeRes);
        setContentView(R.layout.video_editor_input_lyric_activity)
        initViews()
        initData()
    }

    /**
     * Swallows the back key, so leaving goes through leftBtn (cancel) or rightBtn (save).
     */
    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * A missing path or list shows a toast and finishes; a missing bean or empty bean path
     * finishes silently, leaving lyricList empty and inputBean unassigned.
     */
    fun initData() {
        this.resourcePath = intent.getStringExtra("RESOURCE_PATH")
        if (this.resourcePath == null) {
            VeServices.getInstance().getToastService().showToast("params error.")
            finish()
            return;
        }

        val lyricInList = intent.getParcelableArrayListExtra<OfLrcInfo>("CONTENT")
        if (lyricInList == null) {
            VeServices.getInstance().getToastService().showToast("params error.")
            finish()
            return
        }

        val inputBean = intent.getSerializableExtra("INPUT_BEAN") as InputBean?
        if (inputBean == null || inputBean.path == null || inputBean.path.length == 0) {
            finish()
        } else {
            // Rows are added only with a bean: their view holders read inputBean.
            lyricList.addAll(lyricInList)
            this.inputBean = inputBean
            // The random button is shown only when the bean names a text file.
            if (inputBean.randomTextFromFile != null && inputBean.randomTextFromFile.length > 0) {
                this.findViewById<RelativeLayout>(R.id.randomBtnContainer).visibility = View.VISIBLE
            } else {
                this.findViewById<RelativeLayout>(R.id.randomBtnContainer).visibility = View.GONE
            }
        }
    }

    fun initViews() {
        findViewById<TextView>(R.id.randomBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showRandomTextDialog()
            }

        })
        findViewById<TextView>(R.id.rightBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveAndFinish()
            }

        })
        // Cancels with a null result intent, so getLyricsFromResult returns null for this exit.
        findViewById<AppCompatImageView>(R.id.leftBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard(this@InputLyricActivity)
                setResult(Activity.RESULT_CANCELED, null)
                finish()
            }

        })

        // keyboardEnable lets the bar library adjust the layout when the keyboard shows.
        this.immersionBar = ImmersionBar.with(this)
            .statusBarColor(android.R.color.white)
            .statusBarDarkFont(true, 0.3f)
            .fitsSystemWindows(true).keyboardEnable(true)
        this.immersionBar?.init()

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionBar?.destroy()
        keyboardWatcher?.removeListener(softKeyboardListener)
    }

    /**
     * Ends the current edit and hides the keyboard whenever the screen loses the foreground.
     */
    override fun onPause() {
        super.onPause()
        keyboardWatcher?.removeListener(softKeyboardListener)
        clearEditState()
        hideKeyboard(this)
    }

    override fun onResume() {
        super.onResume()
        // The watcher is created once on rootView.
        if (keyboardWatcher == null) {
            keyboardWatcher = SoftKeyboardUtil(findViewById<LinearLayout>(R.id.rootView))
            keyboardWatcher?.addListener(softKeyboardListener)
        }
    }

    private fun saveAndFinish() {
        hideKeyboard(this@InputLyricActivity)
        val intent = Intent()
        // mutableListOf builds an ArrayList, which is what lets this cast succeed.
        intent.putParcelableArrayListExtra("CONTENT", lyricList as ArrayList<out Parcelable>)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    /**
     * Does nothing for fields already null; focus is cleared before the watcher is removed.
     */
    private fun clearEditState() {
        if (counterTv != null) {
            counterTv?.visibility = View.GONE
            counterTv?.text = ""
            counterTv = null
        }
        if (clearView != null) {
            clearView?.visibility = View.GONE
            clearView = null
        }
        if (currentEditText != null) {
            if (currentEditText!!.isFocusable) {
                currentEditText!!.clearFocus()
            }
            currentEditText!!.removeTextChangedListener(textWatcher)
            currentEditText = null
        }
    }

    /**
     * The confirmation dialog appears only on the first use when some row already has text; the
     * stored flag turns false on that first press even if the user cancels, so a second press
     * loads text directly.
     */
    private fun showRandomTextDialog() {
        var isEmpty = true
        for (l in lyricList) {
            if (l.text != null && l.text!!.length > 0) {
                isEmpty = false
                break
            }
        }

        val firstTips = SpUtil.getBoolean("sp_first_random_lyric", true)
        if (firstTips) {
            SpUtil.putBoolean("sp_first_random_lyric", false)
        }

        if (isEmpty || !firstTips) {
            loadRandomText()
        } else {

            AlertDialog.Builder(this).setCancelable(false)
                .setMessage(R.string.video_editor_template_random_text_tips)
                .setNegativeButton(R.string.video_editor_cancel, null)
                .setPositiveButton(R.string.video_editor_confirm, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    loadRandomText()
                }

            }).show()
        }
    }

    /**
     * Each non-empty file line keeps only the part before its first '+', so "hello world+x" yields
     * "hello world"; Math.random() in [0,1) times the size, truncated, picks an index from 0 to
     * size-1, e.g. 0.9 with 3 lines gives 2.
     */
    private fun loadRandomText() {
        try {
            val fileName: String? = VideoEditOptions.getResAbsolutePath(this.resourcePath, inputBean.randomTextFromFile)
            val textList: MutableList<String> = mutableListOf()
            try {
                // A read failure is only printed here, leaving textList empty; get() on the empty
                // list then throws into the outer catch, and the rows stay unchanged.
                val file: File = File(fileName!!)
                if (file.isFile && file.exists()) {
                    val instReader: InputStreamReader = InputStreamReader(FileInputStream(file))
                    val reader: BufferedReader = BufferedReader(instReader)
                    var line: String?
                    var index = 0
                    while ((reader.readLine().also { line = it }) != null) {
                        if ("" != line) {
                            val split: Array<String> = line!!.split("\\+".toRegex()).toTypedArray()
                            textList.add(index++, split[0]) // 增加一行
                        }
                    }
                    instReader.close()
                    reader.close()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            val randomText = textList.get((Math.random() * textList.size).toInt())
            fillLyricLines(randomText)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Logger.e("InputLyricActivity", "resetBeanNameWithFile fail", e)
        }
    }

    /**
     * Every row is cleared first; text no longer than autoWrapLength, or with no wrap length set,
     * goes whole into row 0.
     */
    private fun fillLyricLines(randomText: String) {
        for (i in lyricList.indices) {
            lyricList[i].text = ""
        }
        if (inputBean.autoWrapLength > 0 && randomText.length > inputBean.autoWrapLength) {
            val wrapLength: Int = inputBean.autoWrapLength
            var lineText = ""
            var lineIndex = 0
            var segmentLength = 0
            for (i in randomText.indices) {
                val ch: Char = randomText.get(i)
                // A newline restarts the segment count but is still kept in lineText.
                if (ch == '\n') {
                    segmentLength = 0
                }
                lineText = lineText + ch
                // Breaks only at a space or comma once the current segment is within 2 chars of
                // autoWrapLength or past it. segmentLength counts chars before ch, so with autoWrapLength
                // 10, "aaaaaaaaa bb" breaks at the space (segmentLength 9) into "aaaaaaaaa " and "bb";
                // the separator stays on the first line.
                if ((ch == ' ' || ch == ',')
                    && (Math.abs(segmentLength - wrapLength) < 3 || segmentLength > wrapLength)
                ) {
                    // Wrapped lines beyond the number of rows are dropped.
                    if (lyricList.size > lineIndex) {
                        lyricList.get(lineIndex).text = (lineText)
                    }
                    ++lineIndex
                    lineText = ""
                    segmentLength = 0
                }
                segmentLength++
            }
            // Whatever follows the last break goes into the next row if one exists.
            if (lineText.length > 0 && lyricList.size > lineIndex) {
                lyricList.get(lineIndex).text = (lineText)
            }
        } else {
            if (lyricList.size > 0) {
                lyricList.get(0).text = (randomText)
            }
        }
        // Rebinding every row runs setText on each one, which the watcher also sees on the current
        // row.
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows "typed/limit", e.g. "4/12" for four characters with autoWrapLength 12, and only while
     * the counter is visible.
     */
    private fun updateCounter() {
        if (counterTv != null && currentEditText != null && counterTv!!.visibility == View.VISIBLE) {
            val counterText: String = String.format(
                Locale.US,
                "%d/%d",
                currentEditText!!.getText().length,
                inputBean.autoWrapLength
            )
            counterTv!!.text = counterText
        }
    }

    inner class LyricAdapter internal constructor() : RecyclerView.Adapter<MultiTextViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MultiTextViewHolder {
            // Rows are inflated through the VeServices inflater rather than the parent's own.
            return MultiTextViewHolder(VeServices.getInstance().getLayoutInflater(parent.context!!)
                .inflate(R.layout.video_editor_item_lyric_text, parent, false))
        }

        override fun getItemCount(): Int {
            return lyricList.size
        }

        override fun onBindViewHolder(
            holder: MultiTextViewHolder,
            position: Int
        ) {
            // The tag is set before setText so that, if this holder is the current row, the
            // watcher writes the new position's text under the new position.
            holder.editText.tag = position
            holder.titleTv.text = getString(R.string.video_editor_lyric_tips, position+1)
            holder.editText.setText(lyricList.get(position).text)           }

    }

}
