/*
 * Tests PayService's membership check against Google Play Billing purchases and TestBackend's
 * purchase verification. BillingClient.setTestPurchases sets what the store returns.
 * loadSubscriptions has the service preload subscriptions, advances the main looper by one second,
 * then idles it. The tests then check isMember and which purchase tokens the backend recorded.
 * tearDown clears both the store purchases and the service's stored subscription so no purchase
 * carries into the next test.
 */
package com.ai.fly.pay

import android.os.Looper
import com.ai.fly.testing.TestBackend
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.athena.core.axis.Axis
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PayServiceTest {
    private val backend = TestBackend.start()
    /**
     * The service comes from Axis, not from a constructor, so state set on it is cleared
     * explicitly in tearDown.
     */
    private val service = Axis.getService(PayService::class.java)!!

    @Before
    fun setUp() {
        TestBackend.runIoInline()
    }

    @After
    fun tearDown() {
        BillingClient.setTestPurchases(null)
        service.setSubsPurchase(null)
        TestBackend.reset()
    }

    private fun loadSubscriptions() {
        service.preLoadSubGoodsInfo()
        // Advancing the clock by one second lets delayed main-looper work run. The second idle
        // then delivers results posted after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestBackend.idleMain()
    }

    private fun purchase(product: String, token: String) =
        Purchase("{\"productId\":\"$product\",\"purchaseToken\":\"$token\",\"purchaseState\":0}", "sig")

    @Test
    fun notMemberWithoutPurchase() {
        loadSubscriptions()
        assertFalse(service.isMember())
    }

    @Test
    fun storePurchaseVerifiedByServerMakesMember() {
        BillingClient.setTestPurchases(listOf(purchase("vfly_subs_month", "token-month-1")))
        loadSubscriptions()
        assertTrue(service.isMember())
        // A valid store purchase makes the user a member, and its token is recorded by the
        // backend.
        assertTrue(backend.purchases().any { it["token"].asString == "token-month-1" })
    }

    @Test
    fun purchaseTheServerRejectsIsNotMember() {
        // One purchase has an unknown product and the other has an empty token, so neither should
        // make the user a member.
        BillingClient.setTestPurchases(listOf(purchase("no_such_product", "token-x"), purchase("vfly_subs_month", "")))
        loadSubscriptions()
        assertFalse(service.isMember())
        // The purchase with an unknown product leaves no record of its token on the backend.
        assertEquals(0, backend.purchases().count { it["token"].asString == "token-x" })
    }
}
