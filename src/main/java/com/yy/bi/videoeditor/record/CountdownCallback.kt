/*
 * Bridges countdown events to the record fragment: a finished countdown starts recording, a
 * cancelled one clears countingDown and removes the countdown fragment.
 */
package com.yy.bi.videoeditor.record

internal class CountdownCallback(
        private val countdownFragment: CountdownFragment,
        private val recordFragment: EffectRecordFragment) : CountdownFragment.CountdownListener {
    override fun onCountdownFinish() {
        recordFragment.startRecord()
    }

    override fun onCountdownCancel() {
        recordFragment.countingDown.set(false)
        recordFragment.fragmentManager?.beginTransaction()?.remove(countdownFragment)?.commitAllowingStateLoss()
    }
}
