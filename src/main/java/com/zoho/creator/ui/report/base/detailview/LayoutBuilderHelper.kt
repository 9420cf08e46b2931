/*
 * Keeps an activity and an optional fragment together so permission checks, Downloads media-store
 * inserts and result-returning launches go through the right host. Each method delegates and
 * passes both, letting utilities address the fragment when one exists.
 */
package com.zoho.creator.ui.report.base.detailview

import android.content.Intent
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.storage.StorageManager
import java.io.File

class LayoutBuilderHelper(private val activity: ZCBaseActivity, private val fragment: ZCFragment?) {

    /**
     * Returns AppPermissionsUtil's answer unchanged; fragment may be null, and both hosts are
     * passed through.
     */
    fun checkAppPermission(
        requestCode: Int,
        permissionsType: Int,
        showSettingAlert: Boolean,
        showRationaleDialogOnDenied: Boolean,
        alertMessage: String?,
        permissionCallBacks: AppPermissionRequestCallback?,
    ): Boolean = AppPermissionsUtil.checkAppPermission(activity, fragment,  requestCode, permissionsType, showSettingAlert, showRationaleDialogOnDenied, alertMessage, permissionCallBacks)

    fun addToDownloadsMediaStore(fileDisplayName: String, localFile: File) = StorageManager.externalPublicStorage.addToDownloadsMediaStore(activity, fragment, fileDisplayName, localFile)

    /**
     * With no fragment, or a fragment with no parent, the activity launches the intent, so the
     * result arrives in the activity's onActivityResult.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int) {
        // Nested fragments forward to their parent so the result reaches the right host
        if (fragment?.parentFragment != null) {
            fragment.parentFragment!!.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
