/*
 * Error handler that accepts any Throwable and does nothing with it.
 */
package com.ai.fly.biz.material.edit

internal object ReportPostErrorIgnore : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        // ignore
    }
}
