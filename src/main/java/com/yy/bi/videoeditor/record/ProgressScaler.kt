/*
 * Turns interval tick n into progress 0.06·n, e.g. tick 17 gives 1.02.
 */
package com.yy.bi.videoeditor.record

import io.reactivex.functions.Function

internal object ProgressScaler : Function<Long, Float> {
    override fun apply(l: Long): Float {
        return 0.06f * l
    }

}
