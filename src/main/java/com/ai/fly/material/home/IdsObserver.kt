/*
 * Watches emitted id lists. After two empty lists in a row, it trims the evaluator's replay
 * buffer, disposes the stored subscription and completes the subject. A non-empty list resets the
 * count.
 */
package com.ai.fly.material.home

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class IdsObserver :  Observer<List<Int>> {

    lateinit var evaluator: MaterialShowEvaluator

    private var wasEmpty = false

    override fun onComplete() {
    }


    override fun onNext(integers: List<Int>) {
        if (integers.isNullOrEmpty()) {
            if (wasEmpty) { // Only when empty twice in a row should this logic be executed.
                evaluator.mPublishSub.cleanupBuffer()
                evaluator.disposable?.dispose() // Dispose the subscription
                evaluator.mPublishSub.onComplete()

            }
            wasEmpty = true
        } else {
            wasEmpty = false
        }

    }

    override fun onError(e: Throwable) {
    }

    override fun onSubscribe(d: Disposable) {
        // The evaluator must be set before subscribing, or this lateinit access throws.
        evaluator.disposable = d
    }


}
