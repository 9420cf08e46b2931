package app.engagement

/**
 * Engagement statistics for a device-user pair.
 *
 * Equality and hash code depend only on [deviceRowId] and [userRowId].
 *
 * @property deviceRowId The ID of the device these stats belong to.
 * @property userRowId The ID of the user these stats belong to.
 */
class EngagementStats(
    val deviceRowId: Int,
    val userRowId: Int
) {

    /**
     * Counters and times are mutable and left out of equals and hashCode, so updating them never
     * changes an instance's identity in a hash set or map.
     */
    var sessionCount: Int = 0
    var eventCount: Int = 0
    var totalDuration: Long = 0L
    var pageViews = 0
    var firstSeenTime = 0L
    var lastSeenTime = 0L
    var label: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EngagementStats) return false
        if (deviceRowId != other.deviceRowId) return false
        return userRowId == other.userRowId
    }

    /**
     * Example: deviceRowId 2, userRowId 5 gives 2 * 31 + 5 = 67.
     */
    override fun hashCode(): Int =
        deviceRowId * 31 + userRowId

    override fun toString(): String =
        "EngagementStats(deviceRowId=$deviceRowId, userRowId=$userRowId)"

}
