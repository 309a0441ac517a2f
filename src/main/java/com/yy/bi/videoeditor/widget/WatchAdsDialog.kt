package com.yy.bi.videoeditor.widget

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.yy.bi.videoeditor.R

/** Asks the user to watch an ad to unlock an input; the listener hears which button was pressed. */
class WatchAdsDialog(private val context: Context) {
    private var listener: ((DialogInterface, Int) -> Unit)? = null
    private var dialog: AlertDialog? = null

    fun setBtnClickListener(listener: (DialogInterface, Int) -> Unit) {
        this.listener = listener
    }

    fun show() {
        val click = DialogInterface.OnClickListener { d, which -> listener?.invoke(d, which) }
        dialog = AlertDialog.Builder(context)
            .setMessage(R.string.video_editor_watch_ads_tips)
            .setPositiveButton(R.string.video_editor_watch_ads, click)
            .setNegativeButton(R.string.video_editor_cancel, click)
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
