/*
 * Two entry points to the user sync service from ServiceLocator. fetchUserInfo blocks the calling
 * thread until the current user is read, while syncUser starts work on the IO dispatcher and
 * returns at once.
 */
package app.usersync

import app.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object UserSync {
    abstract class SyncOptions

    /**
     * Returns null when there is no current user; otherwise it returns the userId paired with its
     * possibly-null properties string.
     */
    fun fetchUserInfo(): Pair<String, String?>? {
        val user = runBlocking {
            val svc = ServiceLocator.userSync()
            svc.getCurrentUser()
        }
        if (user != null) {
            return Pair(user.userId, user.userProperties)
        }
        return null
    }

    fun syncUser(userId: String, options: SyncOptions? = null) {
        // A new scope is made on each call, so nothing here can cancel or wait for the launched
        // update.
        CoroutineScope(Dispatchers.IO).launch {
            val svc = ServiceLocator.userSync()
            svc.updateUserProperties(userId, null, null)
        }
    }
}
