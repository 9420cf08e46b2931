/*
 * Declares page-module UI hooks that callers fetch through ZCBaseDelegate.getHelper. They decide
 * whether an open URL runs in an iframe from a popup, check whether a component's open URL came
 * from a search element, add and remove activity callbacks, and return the toolbar and the iframe
 * helper key.
 */
package com.zoho.creator.ui.base.interfaces

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.CustomActivityCallbackListener

interface PageModuleUIHelper:ComponentUIHelper {
    /**
     * AbstractOpenURLInterceptor passes isFromPopup as true. It treats a true result as handled
     * and removes that entry from the open-URL list.
     */
    fun canExecuteOpenUrlInIframeFromPopup(activity: AppCompatActivity, openUrlValue:String?, openUrlWindowType:ZCOpenUrl.WindowType, openUrlWindowName:String?, isFromPopup:Boolean):Boolean
    fun isOpenURLFromSearchElement(component: ZCComponent?): Boolean
    fun registerActivityCallback(activity: AppCompatActivity, customActivityCallbackListener:CustomActivityCallbackListener):Boolean
    fun removeActivityCallback(activity: AppCompatActivity, customActivityCallbackListener:CustomActivityCallbackListener)
    fun getToolbarInstance(activity: AppCompatActivity): Toolbar?
    fun getIframeHelperInstanceKeyForPopupOpenUrl(activity: AppCompatActivity, fragment: Fragment?): String?
}
