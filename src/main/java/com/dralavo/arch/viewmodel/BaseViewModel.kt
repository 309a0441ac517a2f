package com.dralavo.arch.viewmodel

import androidx.lifecycle.ViewModel
import io.reactivex.Observable

/** A ViewModel whose calls end when it is cleared. */
abstract class BaseViewModel : ViewModel() {
    private val calls = ViewModelCalls()

    fun <T> newCall(observable: Observable<T>?, callback: ViewModelCallback<T>?): CancelableCall? =
        calls.newCall(observable, callback)

    override fun onCleared() {
        super.onCleared()
        calls.clear()
    }
}
