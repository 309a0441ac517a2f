/*
 * Checks that VideoExposureEvaluator.reportVv writes a VideoStatusOperationVV statistic to the
 * log, read back through Robolectric's ShadowLog.
 */
package com.ai.fly.appbase

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.ai.fly.video.home.VideoExposureEvaluator
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StatisticTest {

    @Test
    fun videoViewsReachTheStatisticService() {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        // Ids 11 and 12 with arguments 2 and 5: the logged event must carry v2=mixed, v4=5 and a
        // v1 field.
        VideoExposureEvaluator(list).reportVv(listOf(11L, 12L), 2, 5)

        val logged = ShadowLog.getLogs().map { it.msg }
        // The logged messages serve as the failure message, so a failing run shows what was
        // written.
        assertTrue(logged.toString(), logged.any {
            it.contains("VideoStatusOperationVV") && it.contains("v2=mixed") && it.contains("v4=5") && it.contains("v1=")
        })
    }
}
