/*
 * Forwards each click to handler, which must be assigned before the first click.
 */
package tv.athena.util.infix

import android.view.View

/**
 *  view click listener
 */
class LambdaClickListener : View.OnClickListener {
    lateinit var handler: (v: View) -> Unit

    override fun onClick(v: View) {
        handler(v)
    }
}
