/*
 * Gives subclass fragments main-thread posting, deferred execution tied to the lifecycle, toasts
 * and a shared loading dialog. A lazily created Handler on the main looper backs runOnUiThread.
 * runWhenResume either runs a task at once while the fragment is resumed or queues it in
 * runnableList, which onResume drains in submission order. onDestroy empties that queue and
 * removes the Handler's pending callbacks, so tasks still waiting at that point are dropped.
 * appContext is assigned in onAttach and must not be read before then.
 */
package com.ai.material.videoeditor3.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.widget.VeCommonLoadingDialog

open class VEBaseFragment : Fragment() {

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val runnableList: ArrayList<Runnable> by lazy { ArrayList<Runnable>() }

    var progressDialog: VeCommonLoadingDialog? = null

    lateinit var appContext: Context

    fun runOnUiThread(runnable: Runnable, delayMillis: Long = 0) {
        // A zero or negative delay still posts to the end of the main queue rather than running
        // inline, even when called on the main thread.
        if (delayMillis <= 0) {
            handler.post(runnable)
        } else {
            handler.postDelayed(runnable, delayMillis)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.appContext = context.applicationContext
    }

    override fun onDestroy() {
        super.onDestroy()
        runnableList.clear()
        handler.removeCallbacksAndMessages(null)
    }

    // Runs immediately when resumed, otherwise queues the runnable until onResume
    fun runWhenResume(runnable: Runnable) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            runnable.run()
        } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            runnableList.add(runnable)
        }
    }

    override fun onResume() {
        super.onResume()
        while (runnableList.isNotEmpty()) {
            // Taking from the head runs queued tasks in the order they were submitted.
            val runnable = runnableList.removeAt(0)
            runnable.run()
        }
    }

    fun showToast(content: String, vararg formatArgs: Any) {
        val text = String.format(content, *formatArgs)
        VeServices.getInstance().toastService.showToast(text)
    }

    fun showToast(textResId: Int, vararg formatArgs: Any) {
        val text = appContext.getString(textResId, *formatArgs)
        VeServices.getInstance().toastService.showToast(text)
    }

    fun showProgressDialog(msg: String? = null, dismissListener: DismissListener? = null) {
        val activity = activity
        // Nothing is shown without a live host activity, since the dialog is shown on that
        // activity.
        if (activity == null || activity.isFinishing || isDetached) {
            return
        }
        // The dialog is created once and reused; later calls only replace its dismiss listener and
        // loading text.
        if (progressDialog == null) {
            progressDialog = VeCommonLoadingDialog().apply { setLoadingText(msg ?: "") }
        }
        progressDialog?.setDismissListener(DismissWrapper(dismissListener))
        progressDialog?.setLoadingText(msg ?: "")
        progressDialog?.showLoading(activity, "loading progress")
    }

    fun hideProgressDialog() {
        val activity = activity
        if (activity == null || activity.isFinishing || isDetached) {
            return
        }
        progressDialog?.hide()
    }

    /**
     * Adapts the fragment's DismissListener to the dialog's listener type and accepts a null
     * listener, in which case dismissal does nothing.
     */
    private class DismissWrapper(val dismissListener: DismissListener?) :
        VeCommonLoadingDialog.OnDismissListener {
        override fun onDismiss() {
            dismissListener?.onDismiss()
        }
    }

    interface DismissListener {
        fun onDismiss()
    }
}
