/*
 * Shows a bottom sheet of an application's connections. It takes the activity-scoped view model,
 * hooks its screen observers up once, hands it the application, subscribes to the connections
 * fetch event and only then starts the fetch. A null or empty result shows nothing.
 */
package com.zoho.creator.ui.base.connection

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.ZCBaseUtilKt.initViewModel
import com.zoho.creator.ui.base.common.observerEvent

class ConnectionsHandler(private val activity: AppCompatActivity, private val zcApplication: ZCApplication) {

    fun showConnectionsInApplication() {
        val viewModel = ViewModelProvider(activity)[ConnectionsBaseViewModel::class.java]
        // Observers are wired only when none exist, so repeated calls on the same activity reuse
        // the shared view model without hooking its screen resource up twice.
        if(!viewModel.screenResource.hasObservers()) {
            initViewModel(activity, viewModel, activity.window.decorView)
        }
        viewModel.setApplication(zcApplication)
        val asyncProperties = viewModel.asyncProperties { }
        viewModel.conncectionsFetchEvent.observerEvent(this.activity) { connectionList ->
            if (connectionList != null && connectionList.isNotEmpty()) {
                showConnectionsList(connectionList)
            }
        }
        viewModel.fetchConnectionReferencesForApp(asyncProperties)
    }

    private fun showConnectionsList(connectionList: ArrayList<ZCConnection>) {
        val bottomSheetFragment = ConnectionsBottomSheetFragment.getInstance(zcApplication, connectionList)
        bottomSheetFragment.show(activity.supportFragmentManager, "ConnectionsBottomSheetFragment")
    }
}
