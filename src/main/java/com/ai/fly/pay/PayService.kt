/*
 * Pay screens and SubGoodsLoader reach this service through Axis. They report purchase outcomes
 * through onPaySuccess and onPayFail, and hand verified subscriptions to setSubsPurchase.
 */
package com.ai.fly.pay

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase

/** In-app purchases and subscription membership. */
interface PayService {
    fun isMember(): Boolean

    fun preLoadSubGoodsInfo()

    fun registerPayListener(listener: PayListener)

    fun unRegisterPayListener(listener: PayListener)

    /**
     * Receives the subscriptions the server verified; null is allowed.
     */
    fun setSubsPurchase(purchases: MutableList<out Purchase>?)

    fun startInAppPay(context: Context, skuId: String, bizId: String, goodId: Long, type: Int, removeLabelId: Int)

    fun startInAppSubsActivityForResult(activity: Activity, requestCode: Int, from: Int)

    fun startMaterialSubPayForResult(activity: Activity, requestCode: Int, from: Int, bId: String)

    fun onPaySuccess()

    fun onPayFail(code: Int, msg: String?)

    fun getTermsUrl(): String

    fun getPrivacyUrl(): String

    /**
     * Turns a BillingClient response code into the text shown to the user when a purchase fails.
     */
    fun getGoogleBillingCodeDesc(code: Int): String

    fun preLoadMaterialSubLockGoods(count: Int, stickerId: Int)

    fun releasePreLoadedGoods()
}
