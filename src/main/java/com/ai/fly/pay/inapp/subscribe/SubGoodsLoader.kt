package com.ai.fly.pay.inapp.subscribe

import android.annotation.SuppressLint
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.wup.VF.VerifyPurchaseReq
import com.ai.fly.pay.PayService
import com.ai.fly.pay.inapp.PayVerifyPurchaseApi
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.dralavo.log.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.athena.core.axis.Axis
import tv.athena.util.RuntimeInfo

/**
 * Loads the user's subscriptions from the store and keeps, in PayService, those the server
 * verifies; a purchase the server does not accept does not make a member.
 */
object SubGoodsLoader : BaseApiRepository() {
    /** The subscription the subscribe screens sell. */
    const val SUBS_SKU_ID = "vfly_subs_month"

    /** The material lock (sticker id, count) the next material subscribe screen is for, or null. */
    var materialSubLock: Pair<Int, Int>? = null
        private set

    @SuppressLint("CheckResult")
    fun load() {
        BillingClient.newBuilder(RuntimeInfo.getAppContext()).build()
            .queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Logger.info("SubGoodsLoader", "query purchases failed ${result.responseCode}")
                    return@queryPurchasesAsync
                }
                verify(purchases)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ Axis.getService(PayService::class.java)?.setSubsPurchase(it.toMutableList()) },
                        { Logger.error("SubGoodsLoader", it) })
            }
    }

    /** The purchases the server accepts; a failed call to the server accepts none. */
    fun verify(purchases: List<Purchase>): Observable<List<Purchase>> {
        val api = getRetrofit(ServerApiType.WUP).create(PayVerifyPurchaseApi::class.java)
        return Observable.fromIterable(purchases)
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .concatMap { purchase ->
                val req = VerifyPurchaseReq().apply {
                    sProductId = purchase.productId
                    sPurchaseToken = purchase.purchaseToken
                }
                api.verifyPurchase(req)
                    .filter { it.code >= 0 && it.response?.bValid == true }
                    .map { purchase }
            }
            .toList()
            .toObservable()
    }

    fun preLoadMaterialSubLock(count: Int, stickerId: Int) {
        materialSubLock = Pair(stickerId, count)
        load()
    }

    fun release() {
        materialSubLock = null
    }
}
