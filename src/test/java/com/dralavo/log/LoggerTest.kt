package com.dralavo.log

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun patternNotMatchingItsArgumentsIsLoggedWithoutThrowing() {
        // ProEffectListViewModel logs a code that may be the string "-99" under %d.
        Logger.warn("Fonts", "failed to get font. %s(%d)", "null", "-99")
        assertEquals("failed to get font. %s(%d) null, -99", ShadowLog.getLogsForTag("Fonts").last().msg)
    }
}
