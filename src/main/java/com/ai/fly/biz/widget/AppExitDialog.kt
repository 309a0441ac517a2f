/*
 * Builds a two-button message dialog whose buttons both forward to one listener slot. The listener
 * can therefore be set or replaced after construction and still receive the taps.
 */
package com.ai.fly.biz.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.ai.fly.R

/** Asks whether to leave the app; the listener gets AlertDialog.BUTTON_POSITIVE (exit) or BUTTON_NEGATIVE. */
class AppExitDialog(activity: Activity) : AlertDialog(activity) {
    private var listener: ((DialogInterface?, Int) -> Unit)? = null

    init {
        setMessage(activity.getString(R.string.app_exit_message))
        // A tap before setBtnClickListener is called is dropped, because listener is still null.
        val click = DialogInterface.OnClickListener { dialog, which -> listener?.invoke(dialog, which) }
        setButton(BUTTON_POSITIVE, activity.getString(R.string.app_exit_confirm), click)
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), click)
    }

    fun setBtnClickListener(listener: (DialogInterface?, Int) -> Unit) {
        this.listener = listener
    }
}
