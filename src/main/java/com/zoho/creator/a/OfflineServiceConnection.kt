/*
 * Links a bound offline syncing service to its clients: onServiceConnected takes the service's
 * binding interface from the binder, and stopJob, allJobs and the callback methods forward calls
 * to it. While no service is held, these calls do nothing or yield null. Callbacks are also kept
 * as weak references, so those registered before connecting, or across a reconnect, reach each
 * newly connected service. Disconnection and destroy clear the service and the bind flag but keep
 * the callback list.
 */
package com.zoho.creator.a

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.OfflineServiceClientCallback
import java.lang.ref.WeakReference

class OfflineServiceConnection : ServiceConnection {

    private var mOfflineService: OfflineComponentSyncingService.BindingInterface? = null

    val isServiceDisconnected : Boolean get()  {
        return mOfflineService == null
    }

    var mBindCalled = false
        private set

    override fun onServiceDisconnected(name: ComponentName?) {
        mOfflineService = null
        mBindCalled = false
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder must be a LocalOfflineBinder; any other type, or null, makes this cast throw.
        mOfflineService = (binder as OfflineComponentSyncingService.LocalOfflineBinder).getService()
        mBindCalled = true
        // Re-register live callbacks with the new service and drop collected ones.
        val itr = callbackList.iterator()
        while (itr.hasNext()) {
            val callback = itr.next().get()
            if(callback != null) {
                mOfflineService?.registerCallback(callback)
            } else {
                itr.remove()
            }
        }
    }

    fun stopJob(appOwnerName: String, appLinkName: String, compLinkName: String) {
        mOfflineService?.stopJob(appOwnerName, appLinkName, compLinkName)
    }

    private val callbackList = linkedSetOf<WeakReference<OfflineServiceClientCallback>>()

    val allJobs : List<ZCComponent>? get()  {
        return this.mOfflineService?.getAllJobs()
    }

    fun registerCallback(callback: OfflineServiceClientCallback) {
        // WeakReference compares by identity, so registering the same callback twice stores two
        // entries, and unregisterCallback removes only the first match.
        callbackList.add(WeakReference(callback))
        mOfflineService?.registerCallback(callback)
    }

    fun unregisterCallback(callback: OfflineServiceClientCallback) {
        callbackList.find { it.get()==callback }?.let {
            callbackList.remove(it)
        }
        this.mOfflineService?.unregisterCallback(callback)
    }

    fun destroy() {
        mOfflineService = null
        mBindCalled = false
    }
}
