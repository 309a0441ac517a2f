/*
 * Checks that the IVideoEditor3Service found through Axis opens the pro home screen: Robolectric's
 * shadow application records the intent that was started, and that intent's component must name
 * ProMaterialHomeActivity.
 */
package com.ai.material.pro

import com.ai.material.IVideoEditor3Service
import com.ai.material.pro.ui.home.ProMaterialHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.core.axis.Axis

@RunWith(RobolectricTestRunner::class)
class VideoEditor3ServiceTest {
    @Test
    fun startProHomeActivityOpensProHome() {
        val app = RuntimeEnvironment.getApplication()
        Axis.getService(IVideoEditor3Service::class.java)!!.startProHomeActivity(app)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ProMaterialHomeActivity::class.java.name, started.component!!.className)
    }
}
