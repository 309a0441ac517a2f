package com.ai.fly.base.service

import com.ai.fly.testing.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.core.axis.Axis

@RunWith(RobolectricTestRunner::class)
class ReportServiceTest {
    private val backend = TestBackend.start()
    private val service = Axis.getService(ReportService::class.java)!!

    @Test
    fun eventReported() {
        assertEquals(0, service.reportEvent("AppStart", "{\"from\":\"launcher\"}").blockingFirst())
        val event = backend.events().last { it["func"].asString == "reportEvent" }
        assertEquals("AppStart", event.getAsJsonObject("req")["sType"].asString)
        assertEquals(12, event.getAsJsonObject("tId")["iAppId"].asInt)
    }

    @Test
    fun emptyBrowseListIsNotSent() {
        val stored = backend.events().size
        assertEquals(-1, service.reportVideoBrowse(emptyList()).blockingFirst())
        assertEquals(stored, backend.events().size)
    }
}
