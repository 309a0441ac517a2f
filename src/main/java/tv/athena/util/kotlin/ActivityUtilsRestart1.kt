/*
 * A singleton function taking an Intent, which it ignores; invoking it does nothing.
 */
package tv.athena.util.kotlin

import android.content.Intent

object ActivityUtilsRestart1 : (Intent) -> Unit {
    override fun invoke(intent: Intent) {}
}
