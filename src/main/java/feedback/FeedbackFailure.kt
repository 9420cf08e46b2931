package feedback

/**
 * Why feedback could not be sent.
 */
data class FeedbackFailure(val reason: String)
