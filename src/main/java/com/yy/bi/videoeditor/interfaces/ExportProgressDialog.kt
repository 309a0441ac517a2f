/*
 * Shows export progress in a dialog whose close button cancels it and appears only after a set
 * delay. The constructor sets the layout and the cancel wiring, and setMessage and setProgress
 * fill the views. onStart hides the button and posts showClose to the main-thread handler, and
 * onStop takes it back off.
 */
package com.yy.bi.videoeditor.interfaces

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.yy.bi.videoeditor.R

/** The editor's export progress: a message, the percent done and a close button that cancels, shown after a delay. */
open class ExportProgressDialog(activity: Activity) : Dialog(activity) {
    /**
     * Milliseconds from onStart until the close button appears; it is read in onStart, so set it
     * before show().
     */
    private var showCloseBtnDelay = 0
    private val handler = Handler(Looper.getMainLooper())
    private val showClose = Runnable { findViewById<View>(R.id.export_close)?.visibility = View.VISIBLE }

    init {
        setContentView(R.layout.video_editor_export_progress_dialog)
        findViewById<View>(R.id.export_close).setOnClickListener { cancel() }
    }

    fun setShowCloseBtnDelay(delayMs: Int) {
        showCloseBtnDelay = delayMs
    }

    fun setMessage(@StringRes message: Int) {
        findViewById<TextView>(R.id.export_message).setText(message)
    }

    fun setProgress(progress: Int) {
        findViewById<ProgressBar>(R.id.export_progress).progress = progress
        findViewById<TextView>(R.id.export_percent).text = "$progress%"
    }

    override fun onStart() {
        super.onStart()
        findViewById<View>(R.id.export_close).visibility = View.GONE
        handler.postDelayed(showClose, showCloseBtnDelay.toLong())
    }

    override fun onStop() {
        // Removing it means a dialog stopped before the delay ends never reveals its button
        // afterwards.
        handler.removeCallbacks(showClose)
        super.onStop()
    }

    /** Makes the dialog the editor shows while exporting. */
    fun interface Factory {
        fun create(activity: Activity): ExportProgressDialog
    }
}
