/*
 * Sends a route string through RouterHelper and follows it to the activity it starts. The intent
 * the shadow application captured must name MaterialEditActivity. That activity is then built with
 * the same intent and its bi id is read back. The main looper is pumped until the material
 * arrives, so the toolbar title can be checked.
 */
package com.dralavo.router

import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.ai.fly.R
import com.ai.fly.biz.material.edit.MaterialEditActivity
import com.ai.fly.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class RouterHelperTest {

    @Test
    fun routeUrlOpensTheMaterialEditorWithTheInjectedBiId() {
        TestBackend.start()
        // Registers total, free and available block counts for external storage's StatFs before
        // anything is started.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        val app = RuntimeEnvironment.getApplication()

        RouterHelper.navigate(app, "/material/edit?bi_id=mt_pic_1")
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MaterialEditActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(MaterialEditActivity::class.java, intent).setup().get()
        assertEquals("mt_pic_1", activity.bid)
        val end = System.currentTimeMillis() + 20_000
        // The material loads asynchronously, so this polls for up to 20 seconds and drains the
        // main looper each round; after the deadline, check throws "material not loaded".
        while (activity.materialItem?.biId != "mt_pic_1") {
            check(System.currentTimeMillis() < end) { "material not loaded" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The bar shows the material's name, not the app's.
        assertEquals("Festival Card", activity.findViewById<TextView>(R.id.toolbarTitleTv).text.toString())
    }
}
