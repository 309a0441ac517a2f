package com.ai.material.pro.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.yy.bi.videoeditor.interfaces.VeServices

/** Base of the pro editor's fragments: the app context, toasts, strings, and observing with the view's lifecycle. */
open class ProBaseFragment : Fragment() {
    lateinit var appContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appContext = context.applicationContext
    }

    fun showToast(text: String) {
        VeServices.getInstance().toastService.showToast(text)
    }

    fun getStringRes(@StringRes id: Int, vararg args: Any): String = appContext.getString(id, *args)

    /** Observes while the view exists. */
    fun <T> observeBy(liveData: LiveData<T>, observer: Observer<T>) {
        liveData.observe(viewLifecycleOwner, observer)
    }

    @JvmName("observeLiveData")
    fun <T> LiveData<T>.observeBy(observer: Observer<T>) = observeBy(this, observer)
}
