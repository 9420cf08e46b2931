package listeners

/**
 * The analytics side that a module offers to the module registry.
 */
interface AnalyticsListener
