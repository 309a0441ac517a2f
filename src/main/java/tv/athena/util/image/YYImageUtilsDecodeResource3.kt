package tv.athena.util.image

/**
 * A singleton function of no arguments; invoking it does nothing.
 */
object YYImageUtilsDecodeResource3 : () -> Unit {
    override fun invoke() {}
}
