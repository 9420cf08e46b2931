/*
 * Two factories fill plain fields: components mode sets only the connection, and auth options mode
 * also sets the authorizations. onCreateView picks the view by whether authorizations is null. In
 * auth options mode this fragment is the adapter's listener, and reuse or link-new requests go to
 * the parent fragment's ConnectionsViewModel before the sheet dismisses.
 */
package com.zoho.creator.ui.base.connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.ui.base.asyncProperties

/**
 * A sheet over the connections list: either the components that use a connection, or the accounts
 * a connection may reuse with the option to link a new one.
 */
class ConnectionActionBottomSheetFragment : BottomSheetDialogFragment(), ConnectionAuthOptionsAdapter.OptionLayoutClickListener {

    /**
     * Set only by the factories and not saved in arguments, so a fragment the system recreates has
     * these null.
     */
    private var connection: ZCConnection? = null
    private var authorizations: ZCConnectionAuthorizations? = null
    private var selectedOption: ZCConnectionAuthorizationData? = null

    companion object {
        fun getInstanceToViewComponents(connection: ZCConnection): ConnectionActionBottomSheetFragment {
            val fragment = ConnectionActionBottomSheetFragment()
            fragment.connection = connection
            return fragment
        }

        fun getInstanceToViewAuthOptions(connection: ZCConnection, authorizations: ZCConnectionAuthorizations): ConnectionActionBottomSheetFragment {
            val fragment = ConnectionActionBottomSheetFragment()
            fragment.connection = connection
            fragment.authorizations = authorizations
            return fragment
        }
    }

    /**
     * Looked up on each access from the parent fragment, so the sheet shares the connections
     * screen's view model. requireParentFragment throws unless the sheet was shown as a child
     * fragment.
     */
    private val viewModel: ConnectionsViewModel
        get() = ViewModelProvider(requireParentFragment())[ConnectionsViewModel::class.java]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment comes from the no-arg constructor without the factory's fields, so
        // the sheet closes instead of showing.
        if (connection == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Null while dismissing from onCreate, so no view is built.
        val connection = connection ?: return null
        val authorizations = authorizations
        val context = inflater.context
        if (authorizations == null) {
            val listView = ListView(context)
            // A connection with null components shows an empty list.
            listView.adapter = ConnectionComponentsArrayAdapter(context, connection.components ?: ArrayList())
            return listView
        }
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = ConnectionAuthOptionsAdapter(context, viewModel.zcApplication, connection, authorizations)
        // Registering this fragment routes option taps, reuse clicks and link-new clicks to the
        // overrides below.
        adapter.listner = this
        recyclerView.adapter = adapter
        return recyclerView
    }

    override fun onItemClicked(view: View, previousUserSelection: ZCConnectionAuthorizationData?, newUserSelection: ZCConnectionAuthorizationData) {
        selectedOption = newUserSelection
    }

    override fun onReuseButtonClicked(optionItem: ZCConnectionAuthorizationData, customName: String?) {
        val connection = connection ?: return
        val viewModel = viewModel
        // customName is passed through as given, possibly null, with an empty configuration block.
        // The request belongs to the parent's view model, so the sheet closes at once.
        viewModel.reuseExistingAuthorizationForConnection(connection, optionItem, customName, viewModel.asyncProperties { })
        dismiss()
    }

    override fun onLinkNewAccountClicked() {
        val connection = connection ?: return
        val viewModel = viewModel
        viewModel.fetchServiceAuthParamsForConnectionAuthorization(connection, viewModel.asyncProperties { })
        dismiss()
    }
}
