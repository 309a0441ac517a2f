package com.dralavo.arch.viewmodel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Runs calls on the io scheduler and hands each item or error to the callback on the main thread. */
internal class ViewModelCalls {
    private val running = CompositeDisposable()

    fun <T> newCall(observable: Observable<T>?, callback: ViewModelCallback<T>?): CancelableCall? {
        if (observable == null) return null
        val disposable = observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback?.onResult(CallResult(it, null)) },
                { callback?.onResult(CallResult(null, it)) }
            )
        running.add(disposable)
        return CancelableCall(disposable)
    }

    fun clear() = running.clear()
}
