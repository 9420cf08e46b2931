/*
 * Runs a repeating debug sync. It runs only when the debug flag is on: start launches a coroutine
 * that collects a ticking flow and calls DebugViewSyncer.sync() on each tick, and cancel stops it.
 * The job field is the only link between the two calls.
 */
package com.zoho.zennonix.core

import debugview.DebugViewSyncer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import logging.AppticsLogger
import sync.Syncable

class DebugViewSync : Syncable {

    private var job: Job? = null

    override fun start() {
        // The flag is read once, at start; turning debug on later has no effect until start is
        // called again.
        if (!ZennonixModule.isDebugEnabledFlag) {
            AppticsLogger.log("Zennonix DebugView not enabled.")
            return
        }
        // Only job keeps a handle on this coroutine, so cancel can stop it only while job still
        // refers to it.
        job = CoroutineScope(Dispatchers.Default).launch {
            AppticsLogger.log("Zennonix DebugView enabled")
            events.collect {
                AppticsLogger.log("Zennonix DebugView Sync started")
                DebugViewSyncer.sync()
            }
        }
    }

    override fun cancel() {
        AppticsLogger.log("Zennonix DebugView Sync cancelled")
        // If start never launched anything, job is null and cancel only logs.
        job?.cancel()
        job = null
    }

    /**
     * This cold flow waits 15 s and then emits every 15 s. emit suspends until the collector's
     * sync returns, so ticks are 15 s plus the sync time apart.
     */
    private val events: Flow<Unit> = flow {
        delay(15.seconds)
        while (coroutineContext.isActive) {
            emit(Unit)
            delay(15.seconds)
        }
    }
}
