package com.dralavo.arch.viewmodel

import io.reactivex.disposables.Disposable

/** A running view-model call; cancelling it drops the result. */
class CancelableCall internal constructor(private val disposable: Disposable) : Cancelable {
    override val isCanceled: Boolean
        get() = disposable.isDisposed

    override fun cancel() = disposable.dispose()
}

typealias ViewModelCall = CancelableCall
