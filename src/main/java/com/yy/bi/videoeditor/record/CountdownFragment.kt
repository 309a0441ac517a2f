/*
 * Shows a large white number over the preview and counts it down once a second on the main thread,
 * starting from the seconds given to newInstance. When the count runs out, the fragment removes
 * itself and calls onCountdownFinish; a tap stops the pending ticks and calls onCountdownCancel
 * instead. The count is read from the arguments when the view is made, and the caller has to
 * attach the listener with setCountdownListener.
 */
package com.yy.bi.videoeditor.record

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** Counts down the given seconds over the camera preview; a tap cancels. */
class CountdownFragment : Fragment() {
    interface CountdownListener {
        fun onCountdownFinish()
        fun onCountdownCancel()
    }

    private var listener: CountdownListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var remaining = 0
    private var label: TextView? = null

    fun setCountdownListener(listener: CountdownListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no arguments the count is 0, so the first tick finishes at once.
        remaining = arguments?.getInt(ARG_SECONDS) ?: 0
        return TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            textSize = 96f
            setTextColor(Color.WHITE)
            setOnClickListener {
                handler.removeCallbacksAndMessages(null)
                // The fragment is not removed here; only the pending ticks stop.
                listener?.onCountdownCancel()
            }
            label = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tick()
    }

    /**
     * Shows remaining, lowers it, then schedules itself a second later; with 3 seconds the label
     * reads 3, 2, 1 and finish fires on the fourth tick, about three seconds in.
     */
    private fun tick() {
        if (remaining <= 0) {
            // The fragment is removed before the listener hears of it; commitAllowingStateLoss
            // lets the removal go through even after the host has saved its state.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            listener?.onCountdownFinish()
            return
        }
        label?.text = remaining.toString()
        remaining--
        handler.postDelayed({ tick() }, 1000)
    }

    override fun onDestroyView() {
        // Drops queued ticks so none runs after the view is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    companion object {
        private const val ARG_SECONDS = "seconds"

        @JvmStatic
        fun newInstance(seconds: Int) = CountdownFragment().apply {
            arguments = Bundle().apply { putInt(ARG_SECONDS, seconds) }
        }
    }
}
