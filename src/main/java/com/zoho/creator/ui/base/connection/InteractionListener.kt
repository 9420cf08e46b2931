/*
 * A row passes itself as the ConnectionDataUpdateListener, so the list can call it back when the
 * components fetch or the authorization finishes.
 */
package com.zoho.creator.ui.base.connection

import com.zoho.creator.framework.model.connection.ZCConnection

/**
 * What a connection row asks of the list that shows it.
 */
interface InteractionListener {

    fun fetchComponentsForConnection(connection: ZCConnection, connectionDataUpdateListener: ConnectionDataUpdateListener)

    fun showAllComponentsInConnection(connection: ZCConnection)

    fun onAuthorizeConnectionClicked(connection: ZCConnection, connectionDataUpdateListener: ConnectionDataUpdateListener)
}
