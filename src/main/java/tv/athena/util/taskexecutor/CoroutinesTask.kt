/*
 * Runs blocking work on one dispatcher and delivers its outcome on another, with the settings
 * chained before execute. All tasks share one supervisor scope that is tied to no lifecycle, so a
 * failure in one task leaves the others running, and the returned Job is the only way to cancel a
 * task.
 */
package tv.athena.util.taskexecutor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [task] on the [runOn] dispatcher, then hands its result to [onResponse], or what it threw
 * to [onError], on the [resultOn] dispatcher (the main thread unless set).
 */
class CoroutinesTask<T>(private val task: () -> T) {
    private var runDispatcher: CoroutineDispatcher = BACKGROUND
    private var resultDispatcher: CoroutineDispatcher = MAIN
    private var responseCallback: ((T) -> Unit)? = null
    private var errorCallback: ((Throwable) -> Unit)? = null

    /**
     * The dispatcher is read when execute launches, so it must be set before that call.
     */
    fun runOn(dispatcher: CoroutineDispatcher): CoroutinesTask<T> = apply { runDispatcher = dispatcher }

    fun resultOn(dispatcher: CoroutineDispatcher): CoroutinesTask<T> = apply { resultDispatcher = dispatcher }

    fun onResponse(callback: (T) -> Unit): CoroutinesTask<T> = apply { responseCallback = callback }

    fun onError(callback: (Throwable) -> Unit): CoroutinesTask<T> = apply { errorCallback = callback }

    fun execute(): Job = scope.launch(runDispatcher) {
        val result = try {
            // Any exception from the task, Error types included, is caught here, so it reaches
            // onError instead of escaping to the scope.
            Result.success(task())
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // If the job is cancelled before this switch, withContext throws and no callback runs;
        // with no callback set, the outcome is dropped.
        withContext(resultDispatcher) {
            result.onSuccess { responseCallback?.invoke(it) }.onFailure { errorCallback?.invoke(it) }
        }
    }

    companion object {
        @JvmField
        val BACKGROUND: CoroutineDispatcher = Dispatchers.IO

        @JvmField
        val MAIN: CoroutineDispatcher = Dispatchers.Main

        /**
         * SupervisorJob keeps one failed task from cancelling the others in the shared scope.
         */
        private val scope = CoroutineScope(SupervisorJob())
    }
}
