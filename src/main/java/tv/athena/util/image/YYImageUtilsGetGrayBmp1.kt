package tv.athena.util.image

/**
 * A singleton function of no arguments; invoking it does nothing.
 */
object YYImageUtilsGetGrayBmp1 : () -> Unit {
    override fun invoke() {}
}
