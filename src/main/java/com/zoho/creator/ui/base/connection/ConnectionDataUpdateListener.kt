/*
 * Lets a connection row be updated in place: the list calls it back after fetching the row's
 * components or authorizing its connection.
 */
package com.zoho.creator.ui.base.connection

import com.zoho.creator.framework.model.connection.ZCConnection

/**
 * A connection row, told when its components arrived or its connection was authorized.
 */
interface ConnectionDataUpdateListener {

    fun getConnection(): ZCConnection

    fun onComponentsDataRequestCompleted()

    fun onConnectionAuthorized()
}
