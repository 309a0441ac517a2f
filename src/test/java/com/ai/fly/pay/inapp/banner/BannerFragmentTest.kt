/*
 * Checks how BannerFragment chooses between its video pager and its still picture, under
 * Robolectric. A helper attaches the fragment to a plain FragmentActivity's content view and
 * drains the main looper. The views and the first page's player therefore exist before the
 * assertions read them.
 */
package com.ai.fly.pay.inapp.banner

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ai.fly.pay.R
import com.ai.fly.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerFragmentTest {
    private fun show(fragment: BannerFragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // commitNow only runs the transaction itself, so anything posted to the main thread while
        // the fragment starts is run here before visibility is read.
        TestBackend.idleMain()
        return activity
    }

    @Test
    fun firstVideoPlaysOnItsPage() {
        val fragment = BannerFragment.newInstance(arrayListOf(Video("http://host/a.mp4"), Video("http://host/b.mp4")))
        val activity = show(fragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.defaultIv).visibility)
        // performer is nullable, and a null here also fails the comparison, so this checks both
        // that playback was set up and that it started on the first URL.
        assertEquals("http://host/a.mp4", fragment.performer?.currentUrl())
    }

    @Test
    fun withoutVideosShowsThePicture() {
        // A null list takes the no-video path: the picture is shown and the pager is hidden.
        val activity = show(BannerFragment.newInstance(null))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.defaultIv).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bannerView).visibility)
    }
}
