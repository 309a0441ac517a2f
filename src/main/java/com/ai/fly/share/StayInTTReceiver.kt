package com.ai.fly.share

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import bireport.BiReporter

/**
 * Told when the user stays in TikTok after a share from a result screen (broadcast [ACTION]);
 * the screens register it while they are open. Reports the event.
 */
class StayInTTReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        BiReporter.getInstance().onEvent("ShareStayInTikTok", "")
    }

    companion object {
        const val ACTION = "com.ai.fly.action.STAY_IN_TIKTOK"

        @JvmStatic
        fun getIntentFilter(): IntentFilter = IntentFilter(ACTION)
    }
}
