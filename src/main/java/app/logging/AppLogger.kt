package app.logging

/**
 * The library's log under the name the feedback code uses.
 */
typealias AppLogger = logging.AppticsLogger
