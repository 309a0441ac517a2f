/*
 * Declares the single entry point that accepts a FeedbackData to submit.
 */
package tv.athena.feedback.api

interface IFeedbackService {
    fun submitFeedback(data: FeedbackData)
}
