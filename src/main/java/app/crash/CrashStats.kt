package app.crash

/**
 * Crash statistics for a device-user pair.
 *
 * Equality and hash code depend only on [deviceRowId] and [userRowId].
 *
 * @property deviceRowId The ID of the device these stats belong to.
 * @property userRowId The ID of the user these stats belong to.
 */
class CrashStats(
    val deviceRowId: Int,
    val userRowId: Int
) {

    /**
     * Counters and times are mutable and left out of equals and hashCode, so updating them never
     * changes an instance's identity in a hash set or map.
     */
    var lastCrashTime = 0L
    var firstCrashTime = 0L
    var crashCount: Int = 0
    var fatalCount: Int = 0
    var nonFatalCount: Int = 0
    var sentTime: Long = 0L
    var message: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrashStats) return false
        if (deviceRowId != other.deviceRowId) return false
        return userRowId == other.userRowId
    }

    /**
     * Example: deviceRowId 3, userRowId 7 gives 3 * 31 + 7 = 100.
     */
    override fun hashCode(): Int =
        deviceRowId * 31 + userRowId

    override fun toString(): String =
        "CrashStats(deviceRowId=$deviceRowId, userRowId=$userRowId)"

}
