/*
 * Subclasses start work with newCall, which hands it to a private ViewModelCalls. onCleared clears
 * that set after super, disposing every call still running so that no callback reaches a cleared
 * ViewModel.
 */
package com.dralavo.arch.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.Observable

/** An AndroidViewModel whose calls end when it is cleared. */
abstract class BaseAndroidViewModel(application: Application) : AndroidViewModel(application) {
    private val calls = ViewModelCalls()

    fun <T> newCall(observable: Observable<T>?, callback: ViewModelCallback<T>?): CancelableCall? =
        calls.newCall(observable, callback)

    override fun onCleared() {
        super.onCleared()
        calls.clear()
    }
}
