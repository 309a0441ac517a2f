/*
 * Prints stack traces of errors from the fake recording-progress ticker in startFakeProgress.
 */
package com.yy.bi.videoeditor.record

import io.reactivex.functions.Consumer

internal object FakeProgressErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
