/*
 * Keeps one process-wide OfflineServiceConnection to OfflineComponentSyncingService and binds or
 * unbinds it using the application delegate as context. Job queries, job stops and client callback
 * registration all go through that same connection, so they act on whichever service it is
 * currently connected to.
 */
package com.zoho.creator.a

import android.content.Context
import android.content.Intent
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.OfflineServiceClientCallback

object OfflineComponentSyncingServiceApplicationBindingHelper {

    private val mConnection: OfflineServiceConnection = OfflineServiceConnection()


    fun bindToOfflineService() {
        bindToOfflineService(ZCreatorApplication.delegate)
    }

    private fun bindToOfflineService(context: Context) {

        mConnection?.let {
            synchronized(it) {
                // Binds only if no bind was issued yet or the service has disconnected, and the
                // lock on the connection keeps concurrent calls from both binding.
                if (!it.mBindCalled || it.isServiceDisconnected) {
                    val serviceIntent = Intent(context, OfflineComponentSyncingService::class.java)
                    context.bindService(serviceIntent, mConnection, Context.BIND_ADJUST_WITH_ACTIVITY)
                }
            }
        }
    }

    fun unBindFromOfflineServices() {
        unBindFromOfflineServices(ZCreatorApplication.delegate)
    }

    private fun unBindFromOfflineServices(context: Context) {
        mConnection?.let {
            synchronized(it) {
                // After unbinding, destroy is called on the connection while its lock is still
                // held.
                if (it.mBindCalled && it.isServiceDisconnected) {
                    context.unbindService(mConnection)
                    it.destroy()
                }
            }
        }
    }

    fun stopJob(appOwnerName: String, appLinkName: String, compLinkName: String) {
        mConnection.stopJob(appOwnerName, appLinkName, compLinkName)
    }

    fun getAllJobs(): List<ZCComponent>{
        // A null job list from the connection becomes an empty list.
        return mConnection.allJobs ?: emptyList()
    }


    fun registerCallback(clientCallback: OfflineServiceClientCallback){
        mConnection.registerCallback(clientCallback)
    }

    fun unRegisterCallback(clientCallback: OfflineServiceClientCallback){
        mConnection.unregisterCallback(clientCallback)
    }
}
