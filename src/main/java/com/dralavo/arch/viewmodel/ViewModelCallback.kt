/*
 * Receives a call's outcome, and can be written as a lambda.
 */
package com.dralavo.arch.viewmodel

fun interface ViewModelCallback<T> {
    fun onResult(result: CallResult<T>)
}
