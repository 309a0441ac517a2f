package tv.athena.util.image

/**
 * A singleton function of no arguments; invoking it does nothing.
 */
object YYImageUtilsResizeImage1 : () -> Unit {
    override fun invoke() {}
}
