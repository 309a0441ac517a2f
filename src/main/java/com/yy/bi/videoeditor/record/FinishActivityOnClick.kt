/*
 * Finishes the wrapped activity on any dialog button press; the back-button dialogs in
 * EffectRecordFragment use it as their positive action.
 */
package com.yy.bi.videoeditor.record

import android.content.DialogInterface

import androidx.fragment.app.FragmentActivity

/**
 * Description: 点击后finish [activity]
 *
 */
internal class FinishActivityOnClick(private val activity: FragmentActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        activity.finish()
    }
}
