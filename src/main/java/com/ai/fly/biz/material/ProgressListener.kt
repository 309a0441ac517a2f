package com.ai.fly.biz.material

/** Progress of a running material task: [status] is the task's progress state, [data] what it works on. */
interface ProgressListener<T> {
    fun onLoading(data: Any?, status: T?)
}
