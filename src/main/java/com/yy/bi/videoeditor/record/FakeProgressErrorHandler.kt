package com.yy.bi.videoeditor.record

import hd.Consumer

/**
 * Only logs. The fake progress stream has already terminated with this error.
 */
internal object FakeProgressErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
