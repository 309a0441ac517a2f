/*
 * Runs a chain of handlers over one input component. start checks the shared listener for
 * cancellation, stores the component, listener and collector, then calls execute. A subclass must
 * call finish once its work is done. finish then cancels, hands the same three objects to next, or
 * reports completion, and clears what it stored.
 */
package com.ai.material.videoeditor3.ui.component

import androidx.annotation.WorkerThread
import com.ai.material.videoeditor3.ui.collector.ModificationCollector

abstract class ComponentHandler<T : BaseInputComponent<*>> {

    /**
     * Set only between start and finish. If it is null, finish returns at once, so a second
     * finish, or one before start, does nothing.
     */
    private var component: T? = null

    private var listener: InputHandlerListener? = null

    private var collector: ModificationCollector? = null

    var next: ComponentHandler<out T>? = null

    /**
     * 会被传递给下一个处理器
     */
    var propagateCancel: Boolean = false

    /**
     * On cancel, execute is never run and the chain stops here with onCancel.
     */
    @WorkerThread
    fun start(
        inputComponent: T,
        listener: InputHandlerListener,
        collector: ModificationCollector
    ) {
        if (listener.isCanceled()) {
            this.component = null
            this.listener = null
            this.collector = null
            listener.onCancel()
        } else {
            this.component = inputComponent
            this.listener = listener
            this.collector = collector
            execute(inputComponent, listener, collector)
        }
    }

    /**
     * 子类返回数据后，需要手动调用finish
     */
    @WorkerThread
    protected abstract fun execute(
        inputComponent: T,
        listener: InputHandlerListener,
        collector: ModificationCollector
    )

    @WorkerThread
    protected fun finish() {
        // 提前锁定
        val component = component ?: return
        val listener = listener ?: return
        val collector = collector ?: return
        if (listener.isCanceled()) {
            listener.onCancel()
        } else {
            // Before next starts, this handler's propagateCancel value is copied onto it.
            if (next != null) {
                next!!.propagateCancel = propagateCancel
                (next as ComponentHandler<T>).start(component, listener, collector)
            } else {
                listener.onComplete(component, this, collector)
            }
        }

        // 释放
        this.component = null
        this.listener = null
        this.collector = null
    }

    /**
     * Returns the handler it was given, so a.then(b)?.then(c) links a to b to c. Passing null ends
     * the chain.
     */
    fun then(handler: ComponentHandler<out T>?): ComponentHandler<T>? {
        this.next = handler
        return handler as ComponentHandler<T>?
    }
}
