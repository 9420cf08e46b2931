/*
 * Hosts a connection's authorization form in a bottom sheet and carries its OAuth step through a
 * separate activity. getInstance fills the fields, and onViewCreated asks ZCBaseUtilKt for a
 * ConnectionFormHelper, with this sheet as its client, then places the helper's fragment in the
 * sheet. When the form asks for OAuth, handleOAuthAuthorizationTask starts the authorization
 * activity and onActivityResult passes the answer back to the same helper. onAuthorizationSuccess
 * tells the parent's ConnectionsViewModel and closes the sheet.
 */
package com.zoho.creator.ui.base.connection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.connection.OAuthConnectionAuthorizationTask
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseUtilKt

/**
 * Shows the form of a connection's authorization parameters (built by the form module); an OAuth
 * step it asks for opens OAuthServiceConnectionAuthorizationActivity, whose answer is submitted with
 * the form.
 */
class ConnectionAuthParamsBottomSheetFragment : BottomSheetDialogFragment(), ConnectionFormClientHelper {

    /**
     * Set only by getInstance, never from arguments, so onCreate and onViewCreated treat any null
     * as nothing to show.
     */
    private var zcApplication: ZCApplication? = null
    private var connection: ZCConnection? = null
    private var connectionForm: ZCConnectionForm? = null
    /**
     * Kept so onActivityResult reaches the helper whose fragment is shown; it stays null when
     * getConnectionFormHelper returns null.
     */
    private var connectionFormHelper: ConnectionFormHelper? = null

    companion object {
        private const val OAUTH_AUTHORIZATION_REQUEST_CODE = 1301

        fun getInstance(zcApplication: ZCApplication, connection: ZCConnection, connectionForm: ZCConnectionForm): ConnectionAuthParamsBottomSheetFragment {
            val fragment = ConnectionAuthParamsBottomSheetFragment()
            fragment.zcApplication = zcApplication
            fragment.connection = connection
            fragment.connectionForm = connectionForm
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form is not kept across recreation, so a recreated sheet closes.
        if (zcApplication == null || connection == null || connectionForm == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A bare container carrying the id that the child transaction in onViewCreated replaces
        // into.
        val frameLayout = FrameLayout(inflater.context)
        frameLayout.id = R.id.connection_form_container
        return frameLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val application = zcApplication ?: return
        val connection = connection ?: return
        val form = connectionForm ?: return
        val helper = ZCBaseUtilKt.getConnectionFormHelper(requireActivity() as AppCompatActivity, application, connection, form, this) ?: return
        connectionFormHelper = helper
        // commitNow attaches the form fragment before this method returns rather than later.
        childFragmentManager.beginTransaction().replace(R.id.connection_form_container, helper.getConnectionFormFragment()).commitNow()
    }

    override fun handleOAuthAuthorizationTask(oAuthConnectionAuthorizationTask: OAuthConnectionAuthorizationTask) {
        val intent = Intent(requireContext(), OAuthServiceConnectionAuthorizationActivity::class.java)
        intent.putExtra("ZC_APPLICATION", zcApplication)
        intent.putExtra("OAuthUrlInfoForConnection", OAuthAuthorizationTaskInfo(oAuthConnectionAuthorizationTask, connection?.serviceDisplayName ?: ""))
        // The request code lets onActivityResult tell this answer apart; a cancelled result is
        // ignored there.
        startActivityForResult(intent, OAUTH_AUTHORIZATION_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OAUTH_AUTHORIZATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Only an OK result carrying an OAuthAuthorizationResult reaches the helper; a missing
            // or other-typed extra stops here.
            val result = data?.getSerializableExtra("OAuthConnectionResultParams") as? OAuthAuthorizationResult ?: return
            connectionFormHelper?.onOAuthConnectionAuthorizationTaskCompleted(result)
        }
    }

    override fun onAuthorizationSuccess() {
        val connection = connection ?: return
        parentFragment?.let {
            // ViewModelProvider on the parent fragment returns the view model that fragment
            // already holds, so the parent sees the authorized connection; with no parent fragment
            // the sheet only closes.
            ViewModelProvider(it)[ConnectionsViewModel::class.java].updateAuthorizationSuccessToConnectionAndPostEvent(connection)
        }
        dismissAllowingStateLoss()
    }
}
