/*
 * Builds a fresh AlertDialog from the stored items on each show; a tap stores its index so the
 * next show preselects it, and the list stays open until dismiss is called.
 */
package com.yy.bi.videoeditor.widget

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** A list of options, one checked; the listener hears which one the user picks. */
class VeSingleChoiceDialog(private val activity: Activity) {
    interface OnItemChoiceListener {
        fun onItemChoice(dialog: VeSingleChoiceDialog, btn: Int, items: List<String>)
    }

    private var items: List<String> = emptyList()
    /**
     * -1 preselects no item.
     */
    private var checked = -1
    private var listener: OnItemChoiceListener? = null
    private var dialog: AlertDialog? = null

    fun setItems(items: List<String>, checked: Int) {
        this.items = items
        this.checked = checked
    }

    fun setOnItemChoiceListener(listener: OnItemChoiceListener?) {
        this.listener = listener
    }

    fun show() {
        dialog = AlertDialog.Builder(activity)
            .setSingleChoiceItems(items.toTypedArray(), checked) { _, which ->
                checked = which
                // The listener gets this wrapper and the whole list, so it can read items[which]
                // and call dismiss.
                listener?.onItemChoice(this, which, items)
            }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
