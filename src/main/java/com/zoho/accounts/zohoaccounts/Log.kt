/*
 * Routes every log level to the same ZssoLog.log call, so the level is not passed on.
 */
package com.zoho.accounts.zohoaccounts

/**
 * The library's log calls, all written through ZssoLog.
 */
object Log {

    @JvmStatic
    fun d(msg: String) = ZssoLog.log(msg)

    @JvmStatic
    fun i(msg: String) = ZssoLog.log(msg)

    @JvmStatic
    fun networkLog(msg: String) = ZssoLog.log(msg)

    @JvmStatic
    fun logNonFatalToJanalytics(e: Throwable) = ErrorLogger.logError(e)
}
