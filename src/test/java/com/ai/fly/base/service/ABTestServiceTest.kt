package com.ai.fly.base.service

import com.ai.fly.testing.TestBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.core.axis.Axis

@RunWith(RobolectricTestRunner::class)
class ABTestServiceTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
            TestBackend.runIoInline()
        }

        @JvmStatic
        @AfterClass
        fun resetRx() = TestBackend.reset()
    }

    @Test
    fun abInfoFetchedAndCached() {
        val service = Axis.getService(ABTestService::class.java)!!
        service.checkAbInfoUpdate()
        TestBackend.idleMain()
        // home_page_abtest is rolled out to everyone in stubs/backend-data/abtest.json
        assertEquals(1, service.getCurAbInfo().noizzHomeTest)
        // a service built anew (the next start) reads it back from the cache
        assertEquals(service.getCurAbInfo(), ABTestServiceImpl().getCurAbInfo())
    }

    @Test
    fun serverErrorKeepsAbInfo() {
        val service = Axis.getService(ABTestService::class.java)!!
        val common = Axis.getService(CommonService::class.java)!!
        val appName = common.appName
        TestBackend.idleMain() // the app start's own fetch lands first
        val before = service.getCurAbInfo()
        common.setAppName("no-such-app")
        try {
            assertEquals(-2, (service as ABTestServiceImpl).abTestApi.fetchAbInfo().blockingGet().code)
            service.checkAbInfoUpdate()
            TestBackend.idleMain()
            assertSame(before, service.getCurAbInfo())
        } finally {
            common.setAppName(appName)
        }
    }
}
