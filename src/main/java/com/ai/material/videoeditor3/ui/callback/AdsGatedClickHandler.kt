/*
 * Gates a click behind an optional watch-ads dialog and the unlock service. onWatchAdsClick stores
 * the type, then either calls performAction directly or goes through showWatchAdsDialog and
 * checkAndProceed. If the unlock service takes the request, the action runs later from onResume
 * with the stored pendingType.
 */
package com.ai.material.videoeditor3.ui.callback

import android.content.Context
import android.content.DialogInterface
import android.view.View

import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.utils.ClickThrottle
import com.yy.bi.videoeditor.utils.shouldShowAd
import com.yy.bi.videoeditor.utils.shouldShowNumLock
import com.yy.bi.videoeditor.widget.WatchAdsDialog

import unlock.UnlockCallback

/**
 * Handles a click that may be gated behind watching an ad.
 */
abstract class AdsGatedClickHandler : UnlockCallback() {

    abstract val context: Context
    abstract val inputBean: InputBean?

    abstract fun shouldShowAds(): Boolean
    abstract fun performAction(type: String)
    open fun onAdCancelled() {}

    private var watchAdsDialog: WatchAdsDialog? = null
    private var pendingType: String = ""
    /**
     * True from onResume until onPause; while true, ad-gated clicks without a number lock skip the
     * dialog and act at once.
     */
    var resumed: Boolean = false
        private set

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        resumed = true
        performAction(pendingType)
    }

    fun onWatchAdsClick(view: View, type: String) {
        // This is set before the 500 ms throttle check, so even a dropped fast click replaces the
        // type that onResume will run.
        pendingType = type
        if (ClickThrottle.isFastClick(500L)) return
        if (inputBean.shouldShowAd()) {
            if (inputBean.shouldShowNumLock()) {
                showWatchAdsDialog(view, type)
            } else if (resumed) {
                performAction(type)
            } else {
                showWatchAdsDialog(view, type)
            }
        } else {
            performAction(type)
        }
    }

    private fun checkAndProceed(view: View, type: String) {
        val veResult = VeServices.getInstance().getUnlockService()
            .tryUnlock(view, this)
        // A false result means the unlock service did not take the request, so the action runs now
        // instead of waiting for onResume.
        if (!veResult) {
            performAction(type)
        }
    }
    
    private fun showWatchAdsDialog(view: View, type: String) {
        if (shouldShowAds()) {
            // One dialog is created lazily and reused; its listener is replaced on every show so
            // the buttons act on the latest view and type.
            val dialog = watchAdsDialog
                ?: WatchAdsDialog(context).also { watchAdsDialog = it }
            dialog.setBtnClickListener { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        checkAndProceed(view, type)
                        watchAdsDialog?.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        onAdCancelled()
                        watchAdsDialog?.dismiss()
                    }
                }
            }
            watchAdsDialog?.show()
        } else {
            checkAndProceed(view, type)
        }
    }
}
