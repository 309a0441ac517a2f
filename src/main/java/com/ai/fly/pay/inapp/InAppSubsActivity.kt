/*
 * Membership subscribe screen. It shows its layout with a banner fragment and buys the monthly
 * subscription only when the subscribe button is tapped.
 */
package com.ai.fly.pay.inapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ai.fly.pay.R
import com.ai.fly.pay.inapp.banner.BannerFragment
import com.ai.fly.pay.inapp.subscribe.SubGoodsLoader

/** Subscribes to the app's membership; `from` is the entry point that opened it. */
class InAppSubsActivity : PayFlowActivity() {
    override val skuId: String get() = SubGoodsLoader.SUBS_SKU_ID

    override val layoutId: Int = R.layout.pay_inapp_subs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The banner is added only on the first create; after recreation the fragment manager
        // restores it, and adding it again would stack a second banner.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.bannerContainer, BannerFragment.newInstance(null)).commit()
        }
        findViewById<View>(R.id.subscribeTv).setOnClickListener { startPurchase() }
    }

    companion object {
        fun start(activity: Activity, requestCode: Int, from: Int) {
            // Started for a result, so the caller gets RESULT_OK after a verified purchase and
            // RESULT_CANCELED otherwise.
            activity.startActivityForResult(Intent(activity, InAppSubsActivity::class.java).putExtra("from", from), requestCode)
        }
    }
}
