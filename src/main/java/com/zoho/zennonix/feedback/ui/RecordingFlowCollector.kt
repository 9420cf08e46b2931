package com.zoho.zennonix.feedback.ui

import kotlinx.coroutines.flow.FlowCollector

class RecordingFlowCollector(private val collector: FlowCollector<Any?>): FlowCollector<Any?> {
    /**
     * Values are discarded and never forwarded, so the downstream collector receives nothing.
     */
    override suspend fun emit(value: Any?) {
        // block anything from the flow here.
    }
}
