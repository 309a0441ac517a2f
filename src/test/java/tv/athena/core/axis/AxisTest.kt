/*
 * Robolectric test for Axis.getService. A service with a binder is built on the first call and the
 * same instance is returned later, while a service without one gives null.
 */
package tv.athena.core.axis

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.feedback.api.IFeedbackService
import tv.athena.klog.api.ILogService

@RunWith(RobolectricTestRunner::class)
class AxisTest {
    @Test
    fun registeredServiceIsBuiltOnceAndUnknownServiceIsNull() {
        val feedback = Axis.getService(IFeedbackService::class.java)
        assertNotNull(feedback)
        // The second lookup must return the very same object, not a new one.
        assertSame(feedback, Axis.getService(IFeedbackService::class.java))
        // ILogService has no binder in the app.
        assertNull(Axis.getService(ILogService::class.java))
    }
}
