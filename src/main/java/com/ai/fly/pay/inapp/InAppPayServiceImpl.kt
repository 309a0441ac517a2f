/*
 * Implements the payment service. It keeps the latest subscription purchases passed to
 * setSubsPurchase and answers isMember from them. It sends pay success and failure to every
 * registered listener. Start calls go straight to the purchase screens, and goods preloading goes
 * to SubGoodsLoader. Purchase state only arrives through setSubsPurchase, so isMember reads
 * whatever the last call stored and gives false before any call. Billing response codes are turned
 * into text through the application context.
 */
package com.ai.fly.pay.inapp

import android.app.Activity
import android.content.Context
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.pay.PayListener
import com.ai.fly.pay.PayService
import com.ai.fly.pay.R
import com.ai.fly.pay.inapp.subscribe.SubGoodsLoader
import com.ai.fly.pay.inapp.subscribe.material.MaterialSubPayActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.dralavo.commonutil.thread.ThreadUtil
import tv.athena.annotation.ServiceRegister
import tv.athena.util.RuntimeInfo
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 内购服务
 */
@ServiceRegister(serviceInterface = PayService::class)
class InAppPayServiceImpl : BaseApiRepository(), PayService {

    /**
     * A copy-on-write set, so onPaySuccess and onPayFail can iterate while listeners are added or
     * removed, and a listener added twice is kept only once.
     */
    private val payListeners = CopyOnWriteArraySet<PayListener>()

    // 订阅的商品
    val purchases = ArrayList<Purchase>()

    override fun isMember(): Boolean {
        if (purchases.isEmpty()) {
            return false
        }
        // Returns true at the first purchase whose state is PURCHASED. Pending or unspecified
        // purchases don't count, so a list holding only a pending purchase gives false.
        purchases.forEach {
            // 有已完成支付的订阅记录即视为会员
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                return true
            }
        }
        return false
    }

    override fun preLoadSubGoodsInfo() {
        // 预加载商品数据
        ThreadUtil.postDelayed({
            // The load runs one second later through ThreadUtil, not during the caller's call.
            loadSubGoodsInfo()
        }, 1000)
    }

    override fun registerPayListener(listener: PayListener) {
        payListeners.add(listener)
    }

    override fun unRegisterPayListener(listener: PayListener) {
        // The iterator sees a snapshot of the copy-on-write set, so removing inside the loop is
        // allowed; it stops at the first match because the set holds each listener at most once.
        payListeners.forEach {
            if (it == listener) {
                payListeners.remove(it)
                return
            }
        }
    }

    override fun setSubsPurchase(purchases: MutableList<out Purchase>?) {
        // 存取订阅商品
        this.purchases.clear()

        // A null or empty argument leaves the list cleared, which makes isMember return false.
        if (!purchases.isNullOrEmpty()) {
            this.purchases.addAll(purchases)
        }
    }

    override fun startInAppPay(
        context: Context,
        skuId: String,
        bizId: String,
        goodId: Long,
        type: Int,
        removeLabelId: Int
    ) {
        BillingInAppPayActivity.start(context, skuId, bizId, goodId, type, removeLabelId)
    }

    override fun startInAppSubsActivityForResult(
        activity: Activity,
        requestCode: Int,
        from: Int
    ) {
        InAppSubsActivity.start(activity, requestCode, from)
    }

    override fun startMaterialSubPayForResult(
        activity: Activity,
        requestCode: Int,
        from: Int,
        bId: String
    ) {
        MaterialSubPayActivity.start(activity, requestCode, from, bId)
    }

    override fun onPaySuccess() {
        // Listeners are called one after another in the order they were added, on the thread that
        // reported the result.
        payListeners.forEach {
            it.onPaySuccess()
        }
    }

    override fun onPayFail(code: Int, msg: String?) {
        payListeners.forEach {
            it.onPayFail(code, msg)
        }
    }

    override fun getTermsUrl(): String {
        return PayUrls.termsUrl()
    }

    override fun getPrivacyUrl(): String {
        return PayUrls.privacyUrl()
    }

    override fun getGoogleBillingCodeDesc(code: Int): String {
        // Each known response code looks up its own string in the application context; any code
        // not listed falls through to the generic pay_gb_known_error string.
        RuntimeInfo.getAppContext().run {
            when (code) {
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> return getString(R.string.pay_gb_service_timeout)
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> return getString(R.string.pay_gb_feature_not_supported)
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> return getString(R.string.pay_gb_service_disconnected)
                BillingClient.BillingResponseCode.OK -> return getString(R.string.pay_gb_ok)
                BillingClient.BillingResponseCode.USER_CANCELED -> return getString(R.string.pay_gb_user_canceled)
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> return getString(R.string.pay_gb_service_unavailable)
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> return getString(R.string.pay_gb_billing_unavailable)
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> return getString(R.string.pay_gb_item_unavailable)
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> return getString(R.string.pay_gb_developer_error)
                BillingClient.BillingResponseCode.ERROR -> return getString(R.string.pay_gb_error)
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> return getString(R.string.pay_gb_item_already_owned)
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> return getString(R.string.pay_gb_item_not_owned)
                else -> return getString(R.string.pay_gb_known_error)
            }
        }
    }

    override fun preLoadMaterialSubLockGoods(count: Int, stickerId: Int) {
        SubGoodsLoader.preLoadMaterialSubLock(count, stickerId)
    }

    override fun releasePreLoadedGoods() {
        SubGoodsLoader.release()
    }

    private fun loadSubGoodsInfo() {
        SubGoodsLoader.load()
    }


}
