package listeners

/**
 * The feedback side that a module offers to the module registry.
 */
interface FeedbackListener
