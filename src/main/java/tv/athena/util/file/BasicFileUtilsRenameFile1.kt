/*
 * A singleton function of no arguments; invoking it does nothing.
 */
package tv.athena.util.file

object BasicFileUtilsRenameFile1 : () -> Unit {
    override fun invoke() {}
}
