/*
 * Passes events from track to every collector of flow through a shared flow with no replay.
 */
package tracking

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Republishes each recorded event to the modules that collect it.
 */
class EventTracker {
    /**
     * Beyond the 64 buffer slots, tryEmit fails instead of suspending, so events are dropped while
     * slow collectors keep the buffer full.
     */
    private val events = MutableSharedFlow<TrackerEvent>(extraBufferCapacity = 64)
    val flow: SharedFlow<TrackerEvent> = events

    fun track(event: TrackerEvent) {
        // With no collectors the event is simply discarded, since nothing is replayed to later
        // collectors.
        events.tryEmit(event)
    }
}
