package listeners

/**
 * The crash-reporting side that a module offers to the module registry.
 */
interface CrashListener
