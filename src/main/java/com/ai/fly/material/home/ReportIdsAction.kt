/*
 * Function adapter that sends each id list to the evaluator's reportIds.
 */
package com.ai.fly.material.home

internal class ReportIdsAction(val evaluator: MaterialShowEvaluator) : (List<Int>) -> Unit {
    override fun invoke(ids: List<Int>) {
        evaluator.reportIds(ids)
    }

}
