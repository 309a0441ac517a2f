@file:JvmName("ObservableAdapter")

package com.dralavo.arch.observable

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

/** Turns a request that emits its own progress and result into an Observable. */
fun <T> adapt(request: ObservableOnSubscribe<T>): Observable<T> = Observable.create(request)
