/*
 * Prints stack traces of errors from the simulated photo progress in h().
 */
package com.yy.bi.videoeditor.record

import io.reactivex.functions.Consumer

internal object RealProgressErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
