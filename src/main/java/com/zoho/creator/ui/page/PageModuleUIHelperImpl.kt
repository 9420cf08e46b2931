/*
 * Supplies the page module's screen-level behaviour to shared code through the PageModuleUIHelper
 * interface. PAGE and ZML_PAGE components are routed to PageActivity, and toolbar and callback
 * requests take effect only when the activity is a PageActivity. A script refresh goes first to an
 * HTML or ZML page fragment and otherwise to the form and report helpers taken from
 * ZCBaseDelegate. Popup iframe open URLs are accepted only when ZCPageUtil returns an iframe
 * helper for the activity.
 */
package com.zoho.creator.ui.page

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ComponentPrintHelper
import com.zoho.creator.ui.base.CustomActivityCallbackListener
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCTaskInvoker
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.SignOutCallbackForModule

class PageModuleUIHelperImpl : PageModuleUIHelper {
    /**
     * Only ZML_PAGE and PAGE map to PageActivity; any other type, including null, yields null.
     */
    override fun getIntentClass(componentType: ZCComponentType?): Class<*>? {
        var intentClass: Class<*>? = null
        if (componentType == ZCComponentType.ZML_PAGE
            || componentType == ZCComponentType.PAGE
        ) {
            intentClass = PageActivity::class.java
        }
        return intentClass
    }

    override fun getIntent(activity: Activity, zcApp: ZCApplication, zcComp: ZCComponent): Intent {
        // The target class comes from getIntentClass, so the component's type alone picks the
        // activity, and the app argument is not used.
        return Intent(activity, getIntentClass(zcComp.type))
    }

    override fun handleScriptRefresh(
        activity: AppCompatActivity,
        openUrlList: MutableList<ZCOpenUrl>,
    ): Boolean {
        // Uses the fragment currently hosted in fragment_place; the !! means this overload expects
        // that container to hold a fragment.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)!!
        return handleScriptRefresh(activity, openUrlList, fragment)
    }

    override fun handleScriptRefresh(
        activity: AppCompatActivity,
        openUrlList: MutableList<ZCOpenUrl>,
        fragment: Fragment,
    ): Boolean {
        // Either helper can be null when that module is not registered, and the safe calls below
        // then skip its branch.
        val formModuleUiHelper = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        val reportModuleUiHelper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)

        // Branches are tried in order and the first match wins: page fragments refresh themselves,
        // then the form helper, then the report helper; if none handles it the result is false.
        return when {
            fragment is HTMLPageFragment -> {
                // The open URL list is set on the fragment before refreshing, so the refresh runs
                // with the new list in place.
                fragment.setOpenUrlListInComp(openUrlList)
                fragment.refreshPage()
                true
            }

            fragment is ZMLPageFragment -> {
                fragment.setOpenUrlListInComp(openUrlList)
                fragment.refresh()
                true
            }

            // Comparing with true makes a null helper and a false result both fall through to the
            // next branch.
            formModuleUiHelper?.handleScriptRefresh(activity, openUrlList, fragment) == true -> {
                true
            }

            reportModuleUiHelper?.handleScriptRefresh(activity, openUrlList, fragment) == true -> {
                true
            }

            else -> {
                false
            }
        }
    }

    override fun getToolbarInstance(activity: AppCompatActivity): Toolbar? {
        // Only a PageActivity is searched for toolBarStartScreen; any other activity gets null,
        // without a lookup.
        return if (activity is PageActivity) activity.findViewById<View>(R.id.toolBarStartScreen) as Toolbar else null
    }

    override fun registerActivityCallback(
        activity: AppCompatActivity,
        callbackListener: CustomActivityCallbackListener,
    ): Boolean {
        // The return value tells the caller whether the listener was registered; for a non-page
        // activity nothing is registered and false is returned.
        return if ((activity is PageActivity)) {
            activity.registerActivityCallBack(callbackListener)
            true
        } else false
    }

    override fun removeActivityCallback(
        activity: AppCompatActivity,
        callbackListener: CustomActivityCallbackListener,
    ) {
        if (activity is PageActivity) {
            activity.unRegisterActivityCallBack(callbackListener)
        }
    }

    override fun getComponentPrintHelper(
        zcBaseActivity: ZCBaseActivity,
        fragment: Fragment,
    ): ComponentPrintHelper {
        return PagePrintHelper(zcBaseActivity, fragment)
    }

    override fun isOpenURLFromSearchElement(component: ZCComponent?): Boolean {
        // True only when the query string contains "ZCPageSearchText="; for example
        // "a=1&ZCPageSearchText=x" gives true, and a null component or query string gives false.
        return component?.queryString?.contains("ZCPageSearchText=") == true
    }

    override fun getIframeHelperInstanceKeyForPopupOpenUrl(
        activity: AppCompatActivity,
        fragment: Fragment?,
    ): String? {
        // The page fragment found on the activity is preferred; if there is none, the given
        // fragment's root page is used, but only when that fragment is a PageBaseFragment.
        var pageFragment = ZCPageUtil.getPageFragment(activity)
        if (pageFragment == null && fragment is PageBaseFragment<*>) {
            pageFragment = fragment.getRootPage(fragment)
        }
        return if (pageFragment is PageBaseFragment<*>) {
            pageFragment.getIframeHelperInstanceKeyForPopupOpenUrl()
        } else null
    }

    override fun canExecuteOpenUrlInIframeFromPopup(
        activity: AppCompatActivity,
        openUrlValue: String?,
        openURLWindow: ZCOpenUrl.WindowType,
        openUrlWindowName: String?,
        isUrlLoadingAndNeedListener: Boolean,
    ): Boolean {
        // All three must hold: a non-blank URL, the IFRAME window type and a non-blank window
        // name; otherwise the result is false.
        if (!openUrlValue.isNullOrBlank() &&
            openURLWindow == ZCOpenUrl.WindowType.IFRAME && !openUrlWindowName.isNullOrBlank()
        ) {
            // When no helper is returned, control falls through to the final false.
            val iframeHelper = ZCPageUtil.getIframeHelperInstanceIfPopupWindow(activity)
            iframeHelper?.let { helper ->
                return if (isUrlLoadingAndNeedListener) {
                    helper.addPendingIframeOpenUrl(
                        ZCOpenUrl(
                            openUrlValue,
                            openURLWindow,
                            openUrlWindowName,
                        )
                    )
                } else helper.iframeNames.contains(openUrlWindowName)
            }
        }
        return false
    }

    /**
     * This and the following overrides return fixed values: no sign-out helper, nothing done for
     * an unopenable URL, and false for component refresh and link-name errors.
     */
    override fun getModuleSignOutHelper(): SignOutCallbackForModule? {
        return null
    }

    override fun handleUnableToOpenUrl(activity: AppCompatActivity) {
    }

    override fun refreshComponent(activity: AppCompatActivity, fragment: Fragment): Boolean {
        return false
    }

    override fun setAndExecuteLinkNameError(taskInvoker: ZCTaskInvoker, state: String): Boolean {
        return false
    }
}
