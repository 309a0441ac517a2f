/*
 * A confirm prompt built as a DialogFragment. The Builder collects the texts, listener and flags,
 * build copies them into a new fragment's fields, and onCreateDialog turns them into an
 * AlertDialog. The settings are plain fields rather than arguments, so an instance the system
 * recreates has none of them.
 */
package com.bi.baseui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** A question with a cancel and a confirm button, made through [Builder]. */
class ConfirmDialog : DialogFragment() {
    private var title: String? = null
    private var cancelText: String? = null
    private var confirmText: String? = null
    private var confirmListener: Builder.ConfirmListener? = null
    private var fullScreen = false
    private var cancelOnTouchOutside = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog restored by the system has lost its listener, so it is not shown again.
        if (savedInstanceState != null && confirmListener == null) {
            // This can run after the state was saved, so the state-loss variant is used. A dialog
            // is still built and returned below because onCreateDialog must return one.
            dismissAllowingStateLoss()
        }
        return AlertDialog.Builder(requireContext())
            .setMessage(title)
            .setNegativeButton(cancelText) { _, _ -> dismissAllowingStateLoss() }
            .setPositiveButton(confirmText) { _, _ ->
                dismissAllowingStateLoss()
                // The dismiss is requested before the listener runs, and a null listener simply
                // closes the dialog.
                confirmListener?.onConfirm()
            }
            .create()
            .also { it.setCanceledOnTouchOutside(cancelOnTouchOutside) }
    }

    override fun onStart() {
        super.onStart()
        if (fullScreen) {
            // This runs on every start, so the full-screen size is applied again after the
            // fragment restarts.
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun show(activity: FragmentActivity) {
        // A fragment commit after the state was saved throws IllegalStateException, so in that
        // case the request is dropped instead.
        if (!activity.isFinishing && !activity.supportFragmentManager.isStateSaved) {
            show(activity.supportFragmentManager, "ConfirmDialog")
        }
    }

    class Builder {
        interface ConfirmListener {
            fun onConfirm()
        }

        private var title: String? = null
        private var cancelText: String? = null
        private var confirmText: String? = null
        private var listener: ConfirmListener? = null
        private var canceledOnTouchOutside = true
        private var fullScreen = false

        fun title(title: String?) = apply { this.title = title }

        fun cancelText(text: String?) = apply { cancelText = text }

        fun confirmText(text: String?) = apply { confirmText = text }

        fun confirmListener(listener: ConfirmListener?) = apply { this.listener = listener }

        fun canceledOnTouchOutside(cancel: Boolean) = apply { canceledOnTouchOutside = cancel }

        fun showFullScreen(fullScreen: Boolean) = apply { this.fullScreen = fullScreen }

        fun build(): ConfirmDialog = ConfirmDialog().also {
            it.title = title
            it.cancelText = cancelText
            it.confirmText = confirmText
            it.confirmListener = listener
            it.fullScreen = fullScreen
            it.cancelOnTouchOutside = canceledOnTouchOutside
        }
    }
}
