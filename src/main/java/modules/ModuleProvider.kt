/*
 * Global slots that initialisation fills and modules read later; both start as null, so readers
 * must handle the time before setup has run.
 */
package modules

import app.feedback.ShakeSensorRegistrar
import listeners.AnalyticsListener

/**
 * The parts that initialisation creates once and the modules read back.
 */
object ModuleProvider {
    var analyticsProvider: AnalyticsListener? = null
    var shakeRegistrar: ShakeSensorRegistrar? = null
}
