package com.dralavo.arch.viewmodel

/** What a view-model call delivers: the observable's item, or the error it failed with. */
class CallResult<T>(@JvmField val data: T?, @JvmField val error: Throwable?)

typealias ViewModelResult<T> = CallResult<T>
