package com.ai.fly.biz.material.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The slot under the editor for materials recommended with [ARG_BI_ID]. The recommendation list
 * comes from the home service, which this part of the app does not hold, so the slot stays empty.
 */
class MaterialRecommendedFragment : Fragment() {
    companion object {
        private const val ARG_BI_ID = "bi_id"

        @JvmStatic
        fun newInstance(bid: String) = MaterialRecommendedFragment().apply {
            arguments = Bundle().apply { putString(ARG_BI_ID, bid) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)
}
