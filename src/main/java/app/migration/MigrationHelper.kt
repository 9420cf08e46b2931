package app.migration

/**
 * Reads what an older version of the library stored, so it can be carried over once.
 */
interface MigrationHelper {
    /**
     * The current user's email, id and tracking code, or null when there is none.
     */
    suspend fun loadUserInfo(): Triple<String?, String?, Int>?

    /**
     * The device's udid and id, or null when there is none.
     */
    suspend fun loadDeviceInfo(): Pair<String?, String?>?

    suspend fun deleteDatabase2()
}
