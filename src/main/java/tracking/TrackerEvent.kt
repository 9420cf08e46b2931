package tracking

/**
 * One analytics event as it was recorded: its id, its custom properties and when it happened.
 */
data class TrackerEvent(val eventId: Long, val properties: Map<String, String>, val time: Long)
