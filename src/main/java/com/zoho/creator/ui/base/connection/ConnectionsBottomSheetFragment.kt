/*
 * Shows a full-height bottom sheet with one expandable row per connection, and passes the rows'
 * actions to a fragment-scoped ConnectionsViewModel. Rows call back into the fragment through
 * InteractionListener. The fragment then asks the view model to fetch components, existing
 * authorizations or auth params. It observes the view model's events to open child bottom sheets,
 * or to tell the matching row that authorization succeeded. The application and connection list
 * are set only by getInstance or restored from the saved state, and onCreate must have them before
 * the view model is set up and the rows are built in onViewCreated.
 */
package com.zoho.creator.ui.base.connection

import android.animation.LayoutTransition
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.TaskCompleteListener
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.observerEvent

public class ConnectionsBottomSheetFragment : BottomSheetDialogFragment(), InteractionListener {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same instance and its state
     * survive configuration changes while the fragment lives.
     */
    private lateinit var viewModel : ConnectionsViewModel
    private lateinit var zcApplication: ZCApplication
    private lateinit var connections : ArrayList<ZCConnection>
    private lateinit var mActivity : AppCompatActivity
    private lateinit var connectionsListContainer : LinearLayout

    companion object {
        /**
         * Fields are assigned directly rather than through arguments. onSaveInstanceState writes
         * them out and onCreate reads them back after recreation.
         */
        fun getInstance(zcApplication: ZCApplication, connections : ArrayList<ZCConnection>) : ConnectionsBottomSheetFragment {
            val fragment = ConnectionsBottomSheetFragment()
            fragment.zcApplication = zcApplication
            fragment.connections = connections
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws a ClassCastException if the host is not an AppCompatActivity.
        mActivity = activity as AppCompatActivity
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ConnectionsBottomSheetDarkThemeSupportedDialogTheme)
        viewModel = ViewModelProvider(this).get(ConnectionsViewModel::class.java)
        // On recreation the saved values replace the fields. The !! throws if either key was never
        // saved.
        if (savedInstanceState != null) {
            zcApplication = savedInstanceState.getParcelable("ZC_APPLICATION")!!
            connections = savedInstanceState.getParcelableArrayList("ZC_CONNECTIONS")!!
        }
        // A retained view model already holds the application, so it is set only on the first
        // creation.
        if(viewModel.isInitialized.not()) {
            viewModel.setApplication(zcApplication)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.connections_bottomsheet_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ZCBaseUtilKt.initViewModel(mActivity, viewModel, view)
        val cancel_btn : View = view.findViewById(R.id.cancel_btn)
        val done_btn : View = view.findViewById(R.id.done_btn)
        val title_textview : TextView = view.findViewById(R.id.title_textview)
        title_textview.text = mActivity.getString(R.string.connections_label_authorizeconnections)
        val authorizeInfoTextView : ZCCustomTextView = view.findViewById(R.id.authorize_info_textview)
        connectionsListContainer = view.findViewById(R.id.connection_list_container)
        cancel_btn.setVisibility(View.VISIBLE)
        cancel_btn.setOnClickListener { dismiss() }
        // Done stays hidden but is still wired to dismiss the sheet if it is ever made visible.
        done_btn.setVisibility(View.INVISIBLE)
        done_btn.setOnClickListener { dismiss() }
        authorizeInfoTextView.text = mActivity.getString(R.string.connections_info_authorizeappconnections,
                zcApplication.getAppName() ?: "")
        // One placeholder drawable is built once and shared by every row.
        val defaultLogo = ZCBaseUtilKt.getDefaultPlaceholderCircularDrawable(mActivity)
        // Rows are added in list order, one per connection. getDimension returns pixels as a float
        // and toInt truncates, so 12.75 becomes a 12 px margin on each side.
        for (connection in connections) {
            val width = LinearLayout.LayoutParams.MATCH_PARENT
            val layoutParams = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT)
            val connection_item_lrmargin = mActivity.resources.getDimension(R.dimen.connections_item_lrmargin).toInt()
            val connection_item_tbmargin = mActivity.resources.getDimension(R.dimen.connections_item_tbmargin).toInt()
            layoutParams.setMargins(connection_item_lrmargin, connection_item_tbmargin,
                    connection_item_lrmargin, connection_item_tbmargin)
            val item = ConnectionItemLayout(mActivity, ZCBaseUtilKt.getThemeTextColor(zcApplication.themeColor, mActivity), this)
            // The row is attached before its logo, connection and animation flag are set.
            connectionsListContainer.addView(item, layoutParams)
            item.defaultLogoDrawable = defaultLogo
            item.setConnection(connection)
            item.setAnimateExpandCollapse(true)
        }
        // Only CHANGING is animated, so a row that grows or shrinks on expand or collapse resizes
        // the list over 250 ms, while child additions and removals apply at once.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING)
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING)
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING)
        layoutTransition.setDuration(250L)
        connectionsListContainer.setLayoutTransition(layoutTransition)
        registerObservers()
    }

    /**
     * When the dialog shows, the Material internal sheet view is stretched to full height and
     * opened straight to expanded, with the collapsed state skipped. Dragging it down to hidden
     * dismisses the fragment. If the view is not found, the default behaviour is kept.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            val bottomSheetInternal = dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheetInternal != null) {
                val behaviour = BottomSheetBehavior.from(bottomSheetInternal)
                behaviour.setSkipCollapsed(true)
                behaviour.setDraggable(true)
                behaviour.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dismiss()
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    }
                })
                val layoutParams = bottomSheetInternal.getLayoutParams()
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                bottomSheetInternal.setLayoutParams(layoutParams)
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
        return dialog
    }

    /**
     * Writes both fields under the same keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("ZC_APPLICATION", zcApplication)
        outState.putParcelableArrayList("ZC_CONNECTIONS", connections)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each event pairs a connection with its result. A null auth form or null authorization
     * results in nothing being shown, and a null success payload updates no row.
     */
    private fun registerObservers() {
        viewModel.authorizedAccountFetchEvent.observerEvent(this, action = {
            onExistingAuthorizationsFetched(it.first, it.second)
        })
        viewModel.authParamsFetchEvent.observerEvent(this, action = {
            it.second?.let { form -> onAuthParamsFetchedForConnection(it.first, form) }
        })
        viewModel.authorizationSuccessEvent.observerEvent(this, action = {
            it?.let { connection -> updateAuthorizationSuccessToUI(connection) }
        })
    }

    /**
     * The row is told when the fetch ends, fetched or failed, through the task's complete listener.
     */
    override fun fetchComponentsForConnection(connection: ZCConnection, connectionDataUpdateListener: ConnectionDataUpdateListener) {
        viewModel.fetchComponentsForConnection(connection, viewModel.asyncProperties {
            taskCompleteListener = TaskCompleteListener { connectionDataUpdateListener.onComponentsDataRequestCompleted() }
        })
    }

    /**
     * A null or empty component list opens nothing.
     */
    override fun showAllComponentsInConnection(connection: ZCConnection) {
        if (!connection.components.isNullOrEmpty()) {
            ConnectionActionBottomSheetFragment.getInstanceToViewComponents(connection)
                .show(childFragmentManager, "ConnectionComponentsBottomSheetFragment")
        }
    }

    override fun onAuthorizeConnectionClicked(connection: ZCConnection, connectionDataUpdateListener: ConnectionDataUpdateListener) {
        // The fetched authorizations arrive later through authorizedAccountFetchEvent and are
        // handled in onExistingAuthorizationsFetched.
        viewModel.fetchExistingAuthorizationsForConnection(connection, viewModel.asyncProperties { }, true)
    }

    /**
     * Shown as a child sheet so it belongs to this fragment's child fragment manager. A null
     * result shows nothing.
     */
    private fun onExistingAuthorizationsFetched(connection: ZCConnection, zcConnectionAuthorizations: ZCConnectionAuthorizations?) {
        if(zcConnectionAuthorizations != null) {
            ConnectionActionBottomSheetFragment.getInstanceToViewAuthOptions(connection, zcConnectionAuthorizations)
                .show(childFragmentManager, "ConnectionAuthParamsBottomSheetFragment")
        }
    }

    /**
     * Rows are matched by connectionLinkName, and only the first matching row is told. Children
     * that are not ConnectionDataUpdateListener are skipped. For example, with rows A, B and C and
     * a success for B, the loop checks A, notifies B and stops before C. With no match, nothing
     * changes.
     */
    private fun updateAuthorizationSuccessToUI(connection: ZCConnection) {
        val connectionListSize = connectionsListContainer.childCount
        for(index in 0 until connectionListSize) {
            val viewAtIndex = connectionsListContainer.getChildAt(index)
            if(viewAtIndex is ConnectionDataUpdateListener) {
                val dataUpdateListener : ConnectionDataUpdateListener = viewAtIndex
                if(dataUpdateListener.getConnection().connectionLinkName ==
                        connection.connectionLinkName) {
                     dataUpdateListener.onConnectionAuthorized()
                    break;
                }
            }
        }
    }

    /**
     * Opened with the same application so the auth form sheet has the context it needs, and tied
     * to this sheet's child fragment manager.
     */
    private fun onAuthParamsFetchedForConnection(connection: ZCConnection, zcConnectionForm: ZCConnectionForm) {
        ConnectionAuthParamsBottomSheetFragment.getInstance(zcApplication, connection, zcConnectionForm)
            .show(childFragmentManager, "ConnectionAuthParamsBottomSheetFragment")
    }

    override fun onStop() {
        // On API 23 and above the dialog window's animations are switched to the
        // ExitOnlyWindowAnimationStyle style before the fragment stops. Below that, the window
        // keeps its existing animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog?.window?.setWindowAnimations(R.style.ExitOnlyWindowAnimationStyle)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
