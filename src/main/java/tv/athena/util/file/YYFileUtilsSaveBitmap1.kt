package tv.athena.util.file

/**
 * A singleton function of no arguments; invoking it does nothing.
 */
object YYFileUtilsSaveBitmap1 : () -> Unit {
    override fun invoke() {}
}
