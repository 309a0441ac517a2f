package com.ai.material.pro.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/** Passes a value on only while the owner is resumed; values that come in the background are dropped. */
abstract class LiveDataResumedObserver<T>(private val owner: LifecycleOwner) : Observer<T> {
    abstract fun onResumeChanged(data: T?)

    override fun onChanged(t: T) {
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onResumeChanged(t)
    }
}
