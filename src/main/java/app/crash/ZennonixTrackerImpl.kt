/*
 * Declares a ZennonixTracker implementation that takes a context, database wrapper, auth protocol,
 * device and user managers and tracking state, and holds its own coroutine mutex, a retry limit of
 * 3 and a counter.
 */
package app.crash

import android.content.Context
import app.zennonix.user.UserSyncService
import app.session2.DeviceManager
import app.session2.DeviceTrackingState
import app.storage.ZennonixDBWrapper
import kotlinx.coroutines.sync.Mutex
import network.AuthProtocol
import java.util.concurrent.atomic.AtomicLong

class ZennonixTrackerImpl(
    private val context: Context,
    private val zennonixDB: ZennonixDBWrapper,
    private val zennonixAuthProtocol: AuthProtocol,
    private val zennonixDeviceManager: DeviceManager,
    private val zennonixUserManager: UserSyncService,
    private val zennonixDeviceTrackingState: DeviceTrackingState
) : ZennonixTracker {

    private val mutex = Mutex()
    private val maxRetries = 3
    /**
     * Starts at zero; AtomicLong allows lock-free updates from multiple threads.
     */
    private val counter = AtomicLong(0L)



}
