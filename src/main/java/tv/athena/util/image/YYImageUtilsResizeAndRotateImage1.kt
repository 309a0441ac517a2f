package tv.athena.util.image

/**
 * A singleton function of no arguments; invoking it does nothing.
 */
object YYImageUtilsResizeAndRotateImage1 : () -> Unit {
    override fun invoke() {}
}
