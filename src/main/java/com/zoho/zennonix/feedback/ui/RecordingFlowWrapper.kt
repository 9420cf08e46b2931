/*
 * Collects the wrapped flow through RecordingFlowCollector, whose emit drops each value before it
 * reaches the caller's collector.
 */
package com.zoho.zennonix.feedback.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecordingFlowWrapper(private val flow: Flow<Any?>): Flow<Any?> by flow {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(RecordingFlowCollector(collector))
    }
}
