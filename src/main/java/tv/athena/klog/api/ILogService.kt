package tv.athena.klog.api

interface ILogService {
    /** Writes out the buffered log lines, waiting at most [timeoutMillis]. */
    fun flushBlocking(timeoutMillis: Long)
}
