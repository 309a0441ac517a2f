/*
 * Registered as the IFeedbackService implementation; each submission logs a fixed version line and
 * then goes straight to FeedbackManager.submit.
 */
package feedback

import com.dralavo.log.Logger
import tv.athena.annotation.ServiceRegister
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.IFeedbackService

@ServiceRegister(serviceInterface = IFeedbackService::class)
class FeedbackService2 : IFeedbackService {

    override fun submitFeedback(feedbackData: FeedbackData) {
        Logger.info("FeedbackService", "version: 1.2.28-abroad")
        FeedbackManager.submit(feedbackData)
    }

}
