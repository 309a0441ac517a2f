package com.dralavo.config

import com.dralavo.venus.VenusHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    @Test
    fun remoteFlagIsStoredOnceByVenusHelper() {
        VenusHelper.registerConfigCallbacks()
        ConfigManager.update(mapOf("reportVenusUpdateConfig" to "true"))
        assertTrue(VenusHelper.isReportUpdateConfig)
        // The callback removed itself on the first change, so a later value is not stored.
        ConfigManager.update(mapOf("reportVenusUpdateConfig" to "false"))
        assertTrue(VenusHelper.isReportUpdateConfig)
    }
}
