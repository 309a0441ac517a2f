/*
 * One-item store purchase screen. start packs the sku and the business fields into intent extras.
 * Because this screen sets no layout, PayFlowActivity starts the purchase as soon as the activity
 * is created, and INAPP purchases are queried afterwards.
 */
package com.ai.fly.pay.inapp

import android.content.Context
import android.content.Intent
import com.android.billingclient.api.BillingClient

/** Buys one in-app item ([skuId]) for the business item bizId/goodId. */
class BillingInAppPayActivity : PayFlowActivity() {
    /**
     * A missing extra gives an empty sku id.
     */
    override val skuId: String get() = intent.getStringExtra(EXTRA_SKU_ID) ?: ""

    override val skuType: String = BillingClient.SkuType.INAPP

    companion object {
        private const val EXTRA_SKU_ID = "sku_id"

        fun start(context: Context, skuId: String, bizId: String, goodId: Long, type: Int, removeLabelId: Int) {
            val intent = Intent(context, BillingInAppPayActivity::class.java)
                .putExtra(EXTRA_SKU_ID, skuId)
                .putExtra("biz_id", bizId)
                .putExtra("good_id", goodId)
                .putExtra("type", type)
                .putExtra("remove_label_id", removeLabelId)
            // Starting an activity from a context that is not an activity requires a new task.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
