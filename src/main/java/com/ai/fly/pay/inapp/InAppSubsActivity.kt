package com.ai.fly.pay.inapp

import android.app.Activity
import android.content.Intent
import com.ai.fly.pay.inapp.subscribe.SubGoodsLoader

/** Subscribes to the app's membership; `from` is the entry point that opened it. */
class InAppSubsActivity : PayFlowActivity() {
    override val skuId: String get() = SubGoodsLoader.SUBS_SKU_ID

    companion object {
        fun start(activity: Activity, requestCode: Int, from: Int) {
            activity.startActivityForResult(Intent(activity, InAppSubsActivity::class.java).putExtra("from", from), requestCode)
        }
    }
}
