/*
 * Implements AxisProvider for IFeedbackService, returning a new FeedbackService2 from every
 * buildAxisPoint call.
 */
package tv.athena.feedback.api

import feedback.FeedbackService2
import tv.athena.core.axis.AxisProvider

class `IFeedbackService$$AxisBinder` : AxisProvider<IFeedbackService> {

    override fun buildAxisPoint(clazz: Class<IFeedbackService>): IFeedbackService {
        return FeedbackService2()
    }
}
