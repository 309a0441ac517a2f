/*
 * Wraps a task in a CoroutinesTask: runOn chooses its dispatcher and returns the same builder for
 * chaining, and start executes the task and returns its coroutine Job.
 */
package tv.athena.util.taskexecutor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job

class CoroutinesTaskBuilder<T> private constructor(task: () -> T) {
    private val coroutinesTask = CoroutinesTask(task)

    fun runOn(dispatcher: CoroutineDispatcher): CoroutinesTaskBuilder<T> = apply { coroutinesTask.runOn(dispatcher) }

    fun start(): Job = coroutinesTask.execute()

    companion object {
        @JvmStatic
        fun <T> create(task: () -> T): CoroutinesTaskBuilder<T> = CoroutinesTaskBuilder(task)
    }
}
