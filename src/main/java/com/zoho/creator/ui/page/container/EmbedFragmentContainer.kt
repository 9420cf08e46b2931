/*
 * Acts as the container for a page fragment. It sends each request either up to that fragment's
 * own container or, when it is the root page, handles the request itself. Activity results go
 * first to the enclosing container. Only at the root do they fall back to the page fragment. At
 * the root, permission requests are grouped per permission code, so that repeated requests for one
 * code share a single check. Location updates are started through the activity.
 */
package com.zoho.creator.ui.page.container

import android.content.Intent

import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer
import com.zoho.creator.ui.page.PageBaseFragment
import com.zoho.creator.ui.page.model.PermissionRequestDataHolder

class EmbedFragmentContainer(
    private val activity: ZCBaseActivity,
    private val pageFragment: PageBaseFragment<*>,
    private val isRootPage: Boolean
) : ZCFragmentContainer {

    /**
     * Keyed by permission code. An entry exists only while a check for that code is outstanding,
     * and the wrapper callback removes it after reporting a grant or a denial.
     */
    private val pendingPermissionRequests by lazy { HashMap<Int, PermissionRequestDataHolder>() }

    override fun requestLocationUpdates(locationListener: MCLocation.MCLocationListener, enableLocationRequest: Boolean): MCLocation? {
        val locationHelper = activity.initializeMCLocation()
        locationHelper?.startLocationUpdates(locationListener, enableLocationRequest)
        return locationHelper
    }

    override fun interceptOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val fragmentContainer = pageFragment.fragmentContainer
        // A result counts as handled when the enclosing container claims it. Only a root page then
        // lets its own fragment try. A non-root page returns false, so the caller can keep
        // looking.
        return if (fragmentContainer != null && fragmentContainer.interceptOnActivityResult(requestCode, resultCode, data)) {
            true
        } else if (isRootPage) {
            pageFragment.interceptEmbedFragmentOnActivityResult(requestCode, resultCode, data)
        } else {
            false
        }
    }

    override fun interceptAppPermissionRequest(permissionCode: Int, callerPageID: Int, permissionCallback: AppPermissionRequestCallback): Boolean {
        if (isRootPage) {
            return handleAppPermissionRequest(permissionCode, callerPageID, permissionCallback)
        }
        // A non-root page with no enclosing container reports the request as not handled.
        val fragmentContainer = pageFragment.fragmentContainer ?: return false
        return fragmentContainer.interceptAppPermissionRequest(permissionCode, callerPageID, permissionCallback)
    }

    // Requests for a permission code that is already pending are queued and answered together
    // once the single outstanding permission check completes.
    private fun handleAppPermissionRequest(permissionCode: Int, callerPageID: Int, permissionRequestCallback: AppPermissionRequestCallback): Boolean {
        val globalPermissionRequestDataHolder = pendingPermissionRequests[permissionCode]
        if (globalPermissionRequestDataHolder == null) {
            val permissionRequestDataHolder = PermissionRequestDataHolder(permissionCode)
            pendingPermissionRequests[permissionCode] = permissionRequestDataHolder
            permissionRequestDataHolder.addRequestCallback(permissionRequestCallback)
            val wrapperRequestCallback = object : AppPermissionRequestCallback {
                override fun onPermissionGranted() {
                    // This loop covers every callback collected for this code, including those
                    // added by later requests while the check was pending, before the entry is
                    // dropped.
                    for (pageRequest in permissionRequestDataHolder.permissionRequestCallbacks) {
                        pageRequest.onPermissionGranted()
                    }
                    pendingPermissionRequests.remove(permissionCode)
                }

                override fun onPermissionRequestDenied() {
                    for (pageRequest in permissionRequestDataHolder.permissionRequestCallbacks) {
                        pageRequest.onPermissionRequestDenied()
                    }
                    pendingPermissionRequests.remove(permissionCode)
                }
            }
            // If the check returns true, the wrapper is invoked at once, which notifies the
            // callbacks and clears the entry. Otherwise the entry stays in the map until the
            // wrapper is called. In both cases the request is reported as handled.
            if (AppPermissionsUtil.checkAppPermission(activity, pageFragment, permissionCode, callerPageID, true, false, null, wrapperRequestCallback)) {
                wrapperRequestCallback.onPermissionGranted()
            }
            return true
        } else {
            globalPermissionRequestDataHolder.addRequestCallback(permissionRequestCallback)
            return true
        }
    }

    override fun setTitleText(titleStr: String) {
    }

    override fun configureContainerIfHeaderLayoutAvailable(shouldAddToBackStack: Boolean) {
    }
}
