package com.ai.fly.pay.inapp

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ai.fly.pay.PayService
import com.ai.fly.pay.inapp.subscribe.SubGoodsLoader
import com.android.billingclient.api.BillingClient
import com.dralavo.commonutil.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.athena.core.axis.Axis

/**
 * Buys [skuId] through the store and reports the outcome to PayService's listeners: paid only when
 * the store returns the purchase and the server verifies it. Finishes with RESULT_OK when paid;
 * otherwise the user is told why (the store code's description).
 */
abstract class PayFlowActivity : FragmentActivity() {
    abstract val skuId: String

    open val skuType: String = BillingClient.SkuType.SUBS

    /** The page shown before the purchase; 0 shows none and starts the purchase at once. */
    open val layoutId: Int = 0

    private val payService: PayService? get() = Axis.getService(PayService::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (layoutId == 0) startPurchase() else setContentView(layoutId)
    }

    @SuppressLint("CheckResult")
    protected fun startPurchase() {
        val client = BillingClient.newBuilder(this).build()
        val code = client.launchBillingFlow(this, skuId).responseCode
        if (code != BillingClient.BillingResponseCode.OK) {
            fail(code)
            return
        }
        client.queryPurchasesAsync(skuType) { _, purchases ->
            SubGoodsLoader.verify(purchases.filter { it.productId == skuId })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ paid -> if (paid.isEmpty()) fail(BillingClient.BillingResponseCode.ITEM_NOT_OWNED) else succeed() },
                    { fail(BillingClient.BillingResponseCode.ERROR) })
        }
    }

    private fun succeed() {
        SubGoodsLoader.load()
        payService?.onPaySuccess()
        setResult(RESULT_OK)
        finish()
    }

    private fun fail(code: Int) {
        val desc = payService?.getGoogleBillingCodeDesc(code)
        ToastUtil.showMessage(desc)
        payService?.onPayFail(code, desc)
        setResult(RESULT_CANCELED)
        finish()
    }
}
