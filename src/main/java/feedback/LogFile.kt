/*
 * Sorts log files newest first: comparing a lastModified of 200 against 100 returns -1, so 200
 * comes before.
 */
package feedback

class LogFile : Comparable<LogFile> {

    @JvmField
    var lastModified: Long = 0

    override fun compareTo(logFile: LogFile): Int {
        return when {
            logFile.lastModified > lastModified -> 1
            logFile.lastModified < lastModified -> -1
            else -> 0
        }
    }
}
