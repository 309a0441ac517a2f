/*
 * Tests the in-app subscription page when the billing service is unavailable. PayService starts
 * the page for a result from a plain host activity, and the page is then built from that intent.
 * After the main looper is idled, the page shows its default image and the subscribe button.
 * Clicking subscribe, then idling again, ends with a toast saying billing is unavailable,
 * RESULT_CANCELED, and the page finishing.
 */
package com.ai.fly.pay.inapp

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.ai.fly.pay.PayService
import com.ai.fly.pay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.athena.core.axis.Axis

@RunWith(RobolectricTestRunner::class)
class InAppSubsActivityTest {
    @Test
    fun subscribeOnThePageTellsTheUserWhyTheStoreSaidNoAndCloses() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The page is started the way callers start it, through the service, so its intent holds
        // whatever extras the service adds.
        Axis.getService(PayService::class.java)!!.startInAppSubsActivityForResult(host, 926, 1)
        val page = Robolectric.buildActivity(InAppSubsActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        // Idles the main looper so the page's posted setup finishes before its views are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(page.isFinishing)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.defaultIv).visibility)
        val subscribe = page.findViewById<TextView>(R.id.subscribeTv)
        assertTrue(subscribe.isShown)
        assertEquals(page.getString(R.string.pay_subscribe), subscribe.text.toString())
        // performClick returns true only if the button has a click listener.
        assertTrue(subscribe.performClick())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)
        // The toast text is the billing-unavailable string, so the store's refusal reaches the
        // user before the page closes.
        assertEquals(page.getString(R.string.pay_gb_billing_unavailable), ShadowToast.getTextOfLatestToast())
    }
}
