package tv.athena.util.image

/**
 * A singleton function of no arguments; invoking it does nothing.
 */
object YYImageUtilsGetGrayBmp2 : () -> Unit {
    override fun invoke() {}
}
