/*
 * Every method ends in show(CharSequence). That method drops null or empty text, then makes and
 * shows a short toast with the application context on the main thread, at once when already there.
 * The resource-id variants first load the text with getText, which keeps any styling.
 */
package com.dralavo.commonutil.util

import android.widget.Toast
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.commonutil.thread.ThreadUtil

/** Short toasts from any thread; the names are the kinds of message the callers show. */
object ToastUtil {
    @JvmStatic
    fun show(text: CharSequence?) {
        // Checked before switching threads, so nothing is posted for empty text.
        if (text.isNullOrEmpty()) return
        ThreadUtil.runOnMainThread {
            Toast.makeText(RuntimeContext.getApplicationContext(), text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The text is looked up on the caller's thread, and an empty string resource shows nothing.
     */
    @JvmStatic
    fun show(resId: Int) = show(RuntimeContext.getApplicationContext().getText(resId))

    @JvmStatic
    fun showToast(text: CharSequence?) = show(text)

    @JvmStatic
    fun showToast(resId: Int) = show(resId)

    @JvmStatic
    fun showToastRes(resId: Int) = show(resId)

    @JvmStatic
    fun showRes(resId: Int) = show(resId)

    @JvmStatic
    fun showText(text: CharSequence?) = show(text)

    @JvmStatic
    fun showMessage(text: CharSequence?) = show(text)

    @JvmStatic
    fun showTip(text: CharSequence?) = show(text)

    @JvmStatic
    fun showInfo(text: CharSequence?) = show(text)

    @JvmStatic
    fun showHint(resId: Int) = show(resId)

    @JvmStatic
    fun showSuccess(resId: Int) = show(resId)

    @JvmStatic
    fun showWarn(text: CharSequence?) = show(text)

    @JvmStatic
    fun showWarning(resId: Int) = show(resId)

    @JvmStatic
    fun showError(text: CharSequence?) = show(text)

    @JvmStatic
    fun showError(resId: Int) = show(resId)
}
