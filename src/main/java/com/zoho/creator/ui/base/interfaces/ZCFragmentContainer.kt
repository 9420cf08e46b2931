/*
 * Contract for a fragment host: setting the title, configuring the header layout, and starting
 * location updates that may return an MCLocation. notifyInfo defaults to doing nothing. Both
 * intercept methods default to false, so the permission request or activity result is not consumed
 * unless a container overrides them.
 */
package com.zoho.creator.ui.base.interfaces

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zoho.creator.ui.base.MCLocation

interface ZCFragmentContainer {

   class ResultHolder {
       companion object {
       }
   }
    fun setTitleText(title:String)
    fun notifyInfo(fragment: Fragment, bundle: Bundle?) {}
    fun configureContainerIfHeaderLayoutAvailable(isVisible:Boolean)
    fun interceptAppPermissionRequest(requestCode: Int, permissions: Int, permissionCallback: AppPermissionRequestCallback):Boolean {
        return false
    }

    fun requestLocationUpdates(mcLocationListener: MCLocation.MCLocationListener, isShowLoader: Boolean): MCLocation?
    fun interceptOnActivityResult(requestCode:Int, resultCode:Int, data:Intent?):Boolean {
        return false;
    }
}
