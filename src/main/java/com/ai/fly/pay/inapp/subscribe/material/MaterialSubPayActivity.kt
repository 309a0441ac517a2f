/*
 * Material unlock screen. It sells the same monthly subscription as the membership screen, and
 * with no layout of its own it begins the purchase as soon as it opens.
 */
package com.ai.fly.pay.inapp.subscribe.material

import android.app.Activity
import android.content.Intent
import com.ai.fly.pay.inapp.PayFlowActivity
import com.ai.fly.pay.inapp.subscribe.SubGoodsLoader

/** Subscribes to unlock a locked material (bId) for the user. */
class MaterialSubPayActivity : PayFlowActivity() {
    override val skuId: String get() = SubGoodsLoader.SUBS_SKU_ID

    companion object {
        fun start(activity: Activity, requestCode: Int, from: Int, bId: String) {
            activity.startActivityForResult(
                Intent(activity, MaterialSubPayActivity::class.java).putExtra("from", from).putExtra("b_id", bId), requestCode
            )
        }
    }
}
