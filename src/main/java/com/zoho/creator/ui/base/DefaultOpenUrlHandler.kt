/*
 * Routes an open-URL request from a Creator screen to the right action: image downloads, external
 * links, script actions (back, close, refresh, open URL), an application dashboard, a PDF export,
 * or a component screen started by Intent. A ZCOpenUrl goes through parse to become a BaseUrlInfo,
 * and handle then dispatches on its subtype. At construction it reads three extras from the
 * hosting activity's intent. openComponentScreen and startIntent write those same extras onto
 * outgoing intents, so the handler of the next screen knows how its screen was opened.
 * OpenUrlInterceptorDelegate gets the first chance at closing, reloading, component loading and
 * intent launching, and a true result skips the default step.
 */
package com.zoho.creator.ui.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorDelegate

/**
 * Holds the current application, the host activity/fragment helper and the interceptor; one
 * instance serves a single host activity because its fields come from that activity's intent.
 */
class DefaultOpenUrlHandler(
    private val currentApplication: ZCApplication?,
    private val openUrlHelper: OpenUrlUtil.OpenUrlClientHelper,
    private val openUrlInterceptorDelegate: OpenUrlInterceptorDelegate,
    pageHtmlTag: ZCHtmlTag?
) {
    /**
     * The parser is built once with the page HTML tag, and parse reuses it for every URL.
     */
    private val openUrlParser = DefaultOpenUrlParser(pageHtmlTag)
    /**
     * True when this screen was started by openComponentScreen, which sets this key to true;
     * handleScriptAction ignores close actions when it is false.
     */
    private val isWindowOpenedFromOpenUrl =
        openUrlHelper.activity.intent.getBooleanExtra("isComponentOpenedFromOpenUrl", false)
    /**
     * Passed on as-is in openComponentScreen's bundle; startIntent ORs it with the current window
     * type before forwarding it.
     */
    private val wasOpenedAsNewWindow =
        openUrlHelper.activity.intent.getBooleanExtra("Was opened as new window", false)
    /**
     * Falls back to NEW_WINDOW when the launching intent carried no window type, e.g. a screen not
     * opened through startIntent.
     */
    private val currentOpenURLWindowType = (openUrlHelper.activity.intent.getSerializableExtra("OpenUrl window type")
        ?: ZCOpenUrl.WindowType.NEW_WINDOW) as ZCOpenUrl.WindowType

    /**
     * Parses against currentApplication so the parser can resolve the URL relative to it, then
     * dispatches the result through handle.
     */
    fun parse(zcOpenUrl: ZCOpenUrl) {
        handle(openUrlParser.parse(zcOpenUrl, currentApplication))
    }

    /**
     * Only the four listed subtypes trigger an action; any other BaseUrlInfo passed in does
     * nothing.
     */
    fun handle(baseUrlInfo: OpenUrlUtil.BaseUrlInfo) {
        when (baseUrlInfo) {
            is OpenUrlUtil.OpenUrlInfo -> handleCreatorUrl(baseUrlInfo)
            is OpenUrlUtil.MobileImageDownloadUrl -> ZCBaseUtil.downloadCreatorImage(openUrlHelper.activity, baseUrlInfo.openUrlString, openUrlHelper.callback?.getImageCallback())
            is OpenUrlUtil.ImageDownloadUrl -> ZCBaseUtil.downloadImageFromCreatorExportUrl(
                openUrlHelper.activity, baseUrlInfo.openUrlString,
                baseUrlInfo.fileName, baseUrlInfo.headers
            )
            is OpenUrlUtil.UnHandledUrl -> ZCBaseUtil.handleExternalURL(
                openUrlHelper.activity, baseUrlInfo.openUrlString,
                openUrlHelper.requestCode, openUrlHelper.fragment, baseUrlInfo.windowType
            )
        }
    }

    /**
     * Checks run in a fixed order: script action, then dashboard (no component), then export, then
     * in-app component lookup, then the external or async fallback; each earlier branch returns so
     * later ones never see that URL.
     */
    private fun handleCreatorUrl(openUrlInfo: OpenUrlUtil.OpenUrlInfo) {
        if (openUrlInfo.scriptAction != null) {
            handleScriptAction(openUrlInfo)
            return
        }

        // A non-zero portalID means connect mode, in which URLs for other applications are not
        // resolved in-app.
        val isConnectMode = ZOHOCreator.portalID != 0L

        // A null or empty component link name means the URL targets an application as a whole. In
        // connect mode this applies only to the current application; a different app falls through
        // to the external-URL branch below.
        if ((openUrlInfo.componentLinkName == null || "" == openUrlInfo.componentLinkName) &&
            (!isConnectMode || isSameApplicationOpenUrl(openUrlInfo))
        ) {
            // For another app a minimal ZCApplication is built from the URL's owner and link name,
            // with the link name passed for both name arguments.
            openApplicationDashboardScreen(
                openUrlInfo, if (isSameApplicationOpenUrl(openUrlInfo)) {
                    this.currentApplication!!
                } else {
                    ZCApplication(
                        openUrlInfo.appOwnerName,
                        openUrlInfo.appLinkName,
                        openUrlInfo.appLinkName,
                        false,
                        null
                    )
                }
            )
            return
        }

        // Export URLs are printed or exported directly and never open a component screen; in
        // connect mode this happens only for the current application.
        if (openUrlInfo.componentAction == OpenUrlUtil.ComponentAction.EXPORT && (!isConnectMode ||
                    isSameApplicationOpenUrl(openUrlInfo))) {
            ZCBaseUtil.doPrintPDFAction(
                openUrlHelper.activity as ZCBaseActivity,
                openUrlHelper.requestCode,
                openUrlInfo.zcApp,
                openUrlInfo.componentLinkName,
                openUrlInfo.fileName,
                openUrlInfo.pdfOrientation,
                openUrlInfo.pdfSize,
                openUrlInfo.queryString,
                openUrlInfo.exportAction,
                openUrlHelper.fragment,
                openUrlHelper.isReloadFormAfterPrint,
                openUrlInfo.windowType
            )
            return
        }

        // The global section list is used only if its first section belongs to the current
        // application; otherwise the component cannot be looked up locally and the else branch
        // runs.
        if (isSameApplicationOpenUrl(openUrlInfo) && isCurrentSectionListIsTheSectionListOfApplication(
                currentApplication!!,
                ZOHOCreator.currentSectionList
            )) {

            // A null result does not always mean failure: the lookup may already have opened a
            // record-edit screen or started an async lookup.
            val componentFromUrl = getComponentFromComponentLinkNameIfExists(
                currentApplication,
                ZOHOCreator.currentSectionList, openUrlInfo.componentLinkName!!,
                openUrlInfo.componentType, openUrlInfo
            )

            if (componentFromUrl != null) {
                // A fresh component is built with the URL's query string instead of reusing the
                // found one, and -1 is passed as in the other URL-built components; the next lines
                // copy over the location, map and title settings the new object would otherwise
                // lack.
                val component = ZCComponent(
                    currentApplication,
                    componentFromUrl.type!!,
                    componentFromUrl.componentName,
                    componentFromUrl.componentLinkName,
                    -1,
                    openUrlInfo.queryString
                )

                component.defaultDate = componentFromUrl.defaultDate
                component.isCustomLocation = componentFromUrl.isCustomLocation
                component.mapRadius = componentFromUrl.mapRadius
                component.distanceUnit = componentFromUrl.distanceUnit
                component.latitude = componentFromUrl.latitude
                component.longitude = componentFromUrl.longitude
                component.addRecordTitle = componentFromUrl.addRecordTitle
                component.editRecordTitle = componentFromUrl.editRecordTitle

                openComponentScreen(openUrlInfo, component)
            }
        } else {
            // In connect mode a URL for another application goes to the external URL handler;
            // outside connect mode the async handler resolves it.
            if (ZOHOCreator.portalID != 0L && !isSameApplicationOpenUrl(openUrlInfo)) {
                ZCBaseUtil.handleExternalURL(
                    openUrlHelper.activity, openUrlInfo.openUrlString,
                    openUrlHelper.requestCode, openUrlHelper.fragment, openUrlInfo.windowType
                )
            } else {
                // The async handler receives this instance alongside the URL info.
                val asyncCall = OpenUrlAsyncCallHandling(
                    openUrlHelper.activity,
                    openUrlHelper.callback?.getAsyncCallback(),
                    openUrlInfo,
                    this
                )
                asyncCall.startExecute()
            }
        }
    }

    /**
     * The owner, link name and environment must all match; a URL for the same app in another
     * environment counts as a different application.
     */
    private fun isSameApplicationOpenUrl(openUrlInfo: OpenUrlUtil.OpenUrlInfo): Boolean {
        return currentApplication?.appOwner == openUrlInfo.appOwnerName &&
                currentApplication!!.appLinkName == openUrlInfo.appLinkName &&
                currentApplication.currentEnvironment == openUrlInfo.environment
    }

    /**
     * Does nothing when no ApplicationUIHelper is registered.
     */
    private fun openApplicationDashboardScreen(openUrlInfo: OpenUrlUtil.OpenUrlInfo, zcApplication: ZCApplication) {
        val applicationHelper = ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java)

        if (applicationHelper != null) {

            val intent = applicationHelper.getIntent(openUrlHelper.activity, zcApplication)

            val bundle = Bundle()
            // The user goes in as a parcelable in a separate bundle merged into the intent; the
            // other flags mark the dashboard as opened from an open URL.
            bundle.putParcelable("ZOHOUSER", openUrlHelper.zohoUser)

            intent.putExtra("FROM_OPENURL", true)
            intent.putExtra("SECTION_OPENURL", true)
            intent.putExtra("OPENURL_ZCAPPLICATION", zcApplication)
            intent.putExtras(bundle)

            startIntent(intent, openUrlInfo.windowType)
        }
    }

    /**
     * Script actions affect the current window or the pending URL queue instead of opening the
     * parsed URL.
     */
    private fun handleScriptAction(openUrlInfo: OpenUrlUtil.OpenUrlInfo) {
        when (openUrlInfo.scriptAction) {
            OpenUrlUtil.ScriptAction.PAGE_BACK, OpenUrlUtil.ScriptAction.PAGE_PARENT_BACK -> {

                // With no queued URLs, the interceptor may take over the close and the activity
                // finishes only if it declines. With queued URLs, the first one opens in the same
                // window instead.
                if (openUrlHelper.remainingOpenUrlList == null || openUrlHelper.remainingOpenUrlList?.isEmpty()!!) {
                    val intrHandlScriptCA = openUrlInterceptorDelegate.handleScriptCloseAction()
                    if (!intrHandlScriptCA) {
                        openUrlHelper.activity.finish()
                    }
                } else {
                    executeOpenURL(openUrlHelper.remainingOpenUrlList?.get(0)!!.openUrlValue, ZCOpenUrl.WindowType.SAME_WINDOW)
                }
            }

            OpenUrlUtil.ScriptAction.PAGE_CLOSE,
            OpenUrlUtil.ScriptAction.PAGE_PARENT_CLOSE,
            OpenUrlUtil.ScriptAction.DIALOG_CLOSE -> {

                // Close actions are ignored unless this screen was itself opened through
                // openComponentScreen.
                if (isWindowOpenedFromOpenUrl) {
                    // DIALOG_CLOSE applies only when this screen was opened as a popup.
                    if (openUrlInfo.scriptAction == OpenUrlUtil.ScriptAction.DIALOG_CLOSE &&
                        ZCOpenUrl.WindowType.POPUP_WINDOW != currentOpenURLWindowType) {
                        return
                    }

                    // This local shadows the field. It is true only when the window type is none
                    // of POPUP, NEW_WINDOW or IFRAME and the extra is false, and then the close is
                    // ignored. Example: type SAME_WINDOW with the extra true gives false, so the
                    // close proceeds.
                    val wasOpenedAsNewWindow = ZCOpenUrl.WindowType.POPUP_WINDOW != currentOpenURLWindowType &&
                            ZCOpenUrl.WindowType.NEW_WINDOW != currentOpenURLWindowType && ZCOpenUrl.WindowType.IFRAME != currentOpenURLWindowType &&
                            !openUrlHelper.activity.intent.getBooleanExtra("Was opened as new window", false)

                    if (!wasOpenedAsNewWindow) {

                        if (openUrlHelper.remainingOpenUrlList == null || openUrlHelper.remainingOpenUrlList?.isEmpty()!!) {
                            val intrHandlScriptCA = openUrlInterceptorDelegate.handleScriptCloseAction()
                            if (!intrHandlScriptCA) {
                                openUrlHelper.activity.finish()
                            }
                        } else {
                            executeOpenURL(openUrlHelper.remainingOpenUrlList?.get(0)!!.openUrlValue, ZCOpenUrl.WindowType.SAME_WINDOW)
                        }
                    }
                }
            }
            // All refresh and reload variants go to the interceptor together with the remaining
            // URL queue.
            OpenUrlUtil.ScriptAction.PAGE_REFRESH,
            OpenUrlUtil.ScriptAction.PAGE_PARENT_REFRESH,
            OpenUrlUtil.ScriptAction.PAGE_RELOAD,
            OpenUrlUtil.ScriptAction.PAGE_PARENT_RELOAD -> {

                openUrlInterceptorDelegate.performReloadAction(openUrlHelper.remainingOpenUrlList)
            }
            // The !! throws if a PAGE_OPEN_URL action has no URL. The nested URL opens with its
            // own window type and name.
            OpenUrlUtil.ScriptAction.PAGE_OPEN_URL ->  {
                val scriptActionURL = openUrlInfo.scriptActionURL!!
                executeOpenURL(scriptActionURL)
            }
            else -> {}
        }

    }

    /**
     * The callback can suppress the default alert by returning true. Otherwise an alert shows the
     * "unable to open" message with an empty second string.
     */
    fun handleComponentNotExistsCase() {
        if (openUrlHelper.callback?.handleUnableToOpenUrl() == true) {
            return
        }
        val unableToOpenSpecifedScreen = ZCBaseUtil.showAlertDialog(
            openUrlHelper.activity,
            openUrlHelper.activity.resources.getString(R.string.commonerror_message_unabletoopenthespecifiedscreen), ""
        )
        // The neutral button's listener is replaced so that the callback runs after the dialog is
        // dismissed.
        val positiveButton = ZCBaseUtil.getAlertDialogButton(unableToOpenSpecifedScreen, AlertDialog.BUTTON_NEUTRAL)
        positiveButton.setOnClickListener {
            unableToOpenSpecifedScreen.dismiss()
            openUrlHelper.callback?.performActionIfUnableToOpenUrl()
        }
    }


    /**
     * Only the first section is compared, by owner and link name, and a null or empty list gives
     * false. The environment is not compared here.
     */
    private fun isCurrentSectionListIsTheSectionListOfApplication(
        application: ZCApplication,
        currentSectionList: List<ZCSection>?
    ): Boolean {
        if (currentSectionList == null || currentSectionList.isEmpty()) {
            return false
        }
        val section = currentSectionList[0]
        return if (section.appOwner != application.appOwner) {
            false
        } else section.appLinkName == application.appLinkName
    }

    /**
     * Returns the matching component without side effects, or null after possibly opening a screen
     * itself. isAttemptToHitWebService is passed through to the name lookup.
     */
    private fun getComponentFromComponentLinkNameIfExists(
        zcApplication: ZCApplication?,
        sectionList: List<ZCSection>?,
        componentLinkName: String,
        componentType: ZCComponentType?,
        openUrlInfo: OpenUrlUtil.OpenUrlInfo,
        isAttemptToHitWebService: Boolean = true,
        executeAsyncAuthCall: Boolean = true
    ): ZCComponent? {
        // A missing or empty section list returns null before any screen or async call starts.
        if (sectionList == null || sectionList.isEmpty()) {
            return null
        }

        val componentMatchingLinkName = ZCBaseUtilKt.getComponentMatchingLinkName(
            sectionList,
            componentLinkName,
            isAttemptToHitWebService
        )
        if (componentMatchingLinkName?.component != null) {
            return componentMatchingLinkName.component
        } else if (openUrlInfo.isRecordEditUrl) {
            // A record-edit URL opens immediately with a component built from the URL, using the
            // link name as both its name and its link name.
            openComponentScreen(
                openUrlInfo,
                ZCComponent(
                    zcApplication!!, openUrlInfo.componentType, openUrlInfo.componentLinkName!!, openUrlInfo.componentLinkName!!,
                    -1, openUrlInfo.queryString
                )
            )
        } else {
            val asyncCallHandling = OpenUrlAsyncCallHandling(
                openUrlHelper.activity, openUrlHelper.callback?.getAsyncCallback(),
                openUrlInfo, this
            )
            asyncCallHandling.startExecute()
        }
        return null
    }

    /**
     * Component screens launched from here receive extras marking them as opened from an open URL,
     * and the remaining URL queue is attached to the component so it can continue there.
     */
    @JvmOverloads
    fun openComponentScreen(openUrlInfo: OpenUrlUtil.OpenUrlInfo, component: ZCComponent, sequentialSectionList: List<ZCSection>? = null) {
        val pageModuleUIHelper = ZCBaseDelegate.getHelper(PageModuleUIHelper::class.java)
        val windowType = openUrlInfo.windowType
        val requestCode = openUrlHelper.requestCode

        // A form opened from a URL inherits whether the previous form could be stored offline.
        if (component.type == ZCComponentType.FORM) {
            component.shouldStoredInOffline = openUrlHelper.isPreviousFormIsOfflineCapable
        }

        component.zcHtmlTag = openUrlInfo.htmlTag
        component.addOpenUrlList(openUrlHelper.remainingOpenUrlList)
        if (pageModuleUIHelper != null && pageModuleUIHelper.isOpenURLFromSearchElement(component)) {
            component.isNeedToIncludeQueryAlways = true
        }

        // These keys are the ones the fields at the top read back, so the next screen's handler
        // sees isComponentOpenedFromOpenUrl as true.
        val bundle = Bundle()
        bundle.putBoolean("isComponentOpenedFromOpenUrl", true)
        bundle.putBoolean("Was opened as new window", wasOpenedAsNewWindow)
        bundle.putString("zc_NextUrl", openUrlInfo.zcNextUrlInfo)

        // PDF, print and record-summary actions skip both interceptor checks and go straight to
        // the launch step.
        if (openUrlInfo.componentAction == OpenUrlUtil.ComponentAction.REPORT_PDF ||
            openUrlInfo.componentAction == OpenUrlUtil.ComponentAction.REPORT_PRINT
            || openUrlInfo.componentAction == OpenUrlUtil.ComponentAction.RECORD_SUMMARY
        ) {
            startIntentForComponent(openUrlInfo, component, sequentialSectionList, bundle)
            return
        } else {
            // The interceptor may load the component in place, for example inside the current
            // window; a true result means nothing else is started.
            if (openUrlInterceptorDelegate.handleOpenURLComponentLoading(component, windowType, bundle, sequentialSectionList)) {
                return
            }

            if (openUrlInterceptorDelegate.handleSameComponentLoadingIfSame(component, requestCode)) {
                return
            }
            startIntentForComponent(openUrlInfo, component, sequentialSectionList, bundle)
        }
    }

    /**
     * Builds the intent for the component's action. Print and PDF produce no intent, and the
     * helper runs the action directly.
     */
    private fun startIntentForComponent(openUrlInfo: OpenUrlUtil.OpenUrlInfo, component: ZCComponent, sequentialSectionList: List<ZCSection>?, bundle: Bundle) {
        val reportUIHelper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
        var intent: Intent? = null
        when (openUrlInfo.componentAction) {
            OpenUrlUtil.ComponentAction.REPORT_PRINT, OpenUrlUtil.ComponentAction.REPORT_PDF -> {
                reportUIHelper.doPrintOrPDFActionForRecord(openUrlHelper.activity, component, openUrlInfo.fileName,
                    openUrlInfo.componentAction == OpenUrlUtil.ComponentAction.REPORT_PDF)
                return
            }

            OpenUrlUtil.ComponentAction.RECORD_SUMMARY -> {
                intent = reportUIHelper.getIntentToOpenRecordSummary(openUrlHelper.activity, component)
                // A record summary always opens in a new window, overriding the URL's window type
                // on openUrlInfo itself.
                openUrlInfo.windowType = ZCOpenUrl.WindowType.NEW_WINDOW
            }
            else -> {
                val chosenActivity = ZCBaseUtil.chooseActivity(component.type)
                // chooseActivity can return null for a component type, and then nothing is
                // launched.
                if (chosenActivity != null) {
                    intent = Intent(openUrlHelper.activity, chosenActivity)
                }
            }
        }

        if (intent != null) {
            // The global current application and component are set before the launch.
            if (ZOHOCreator.currentApplication != component.zcApp) {
                ZOHOCreator.currentApplication = component.zcApp
            }

            ZOHOCreator.currentComponent = component

            intent.putExtra("zc_NextUrl", openUrlInfo.zcNextUrlInfo)
            intent.putExtras(bundle)

            startIntent(intent, openUrlInfo.windowType)
        }
    }

    /**
     * Same and parent windows replace this activity: it starts the intent and then finishes
     * itself. Other window types start the intent for a result and keep this screen.
     */
    private fun startIntent(intent: Intent, windowType: ZCOpenUrl.WindowType) {
        val pageModuleUIHelper = ZCBaseDelegate.getHelper(PageModuleUIHelper::class.java)
        val activity = openUrlHelper.activity
        val fragment = openUrlHelper.fragment
        intent.putExtra("OpenUrl window type", windowType)
        if (windowType == ZCOpenUrl.WindowType.SAME_WINDOW || windowType == ZCOpenUrl.WindowType.PARENT_WINDOW) {
            // The flag is kept through same-window chains. Example: a screen opened as NEW_WINDOW
            // opens a SAME_WINDOW URL, so the new screen gets the flag true, and its close check
            // above then lets a close proceed.
            val wasOpenedAsNewWindow =
                this.wasOpenedAsNewWindow || ZCOpenUrl.WindowType.NEW_WINDOW == currentOpenURLWindowType
                        || ZCOpenUrl.WindowType.IFRAME == currentOpenURLWindowType
            intent.putExtra("Was opened as new window", wasOpenedAsNewWindow)

            val isHandledFromInterceptor =
                openUrlInterceptorDelegate.handleOpenURLIntentExecution(intent, windowType, openUrlHelper.requestCode)

            if (!isHandledFromInterceptor) {
                ZCBaseUtil.setResultForOpenUrlInPopupSameWindow(windowType, activity, intent)
                activity.startActivity(intent)
                activity.finish()
            }
        } else {
            if (windowType == ZCOpenUrl.WindowType.POPUP_WINDOW) {
                intent.putExtra("openAsPopup", true)

                // A popup opened from a popup reuses the parent's iframe helper key; otherwise the
                // page helper supplies one for this activity and fragment.
                if (ZCBaseUtilKt.isActivityOpenedAsPopup(activity)) {
                    intent.putExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP", activity.intent.getStringExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP"))
                } else {
                    if (pageModuleUIHelper != null) {
                        intent.putExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP", pageModuleUIHelper.getIframeHelperInstanceKeyForPopupOpenUrl(activity, fragment))
                    }
                }
            }

            val isHandledFromInterceptor =
                openUrlInterceptorDelegate.handleOpenURLIntentExecution(intent, windowType, openUrlHelper.requestCode)

            if (!isHandledFromInterceptor) {
                // When a fragment is present, only a fragment still attached to a host starts the
                // activity; a detached fragment launches nothing, and the call does not fall back
                // to the activity.
                if (fragment != null) {
                    if (fragment.host != null) {
                        fragment.startActivityForResult(intent, openUrlHelper.requestCode)
                    }
                } else {
                    activity.startActivityForResult(intent, openUrlHelper.requestCode)
                }
            }
        }
    }

    /**
     * Both overloads hand off to ZCBaseUtil.openUrl with null as the fourth argument.
     */
    private fun executeOpenURL(openUrl: ZCOpenUrl) {
        executeOpenURL(openUrl.openUrlValue, openUrl.openUrlWindowType, openUrl.openUrlWindowName)
    }

    @JvmOverloads
    private fun executeOpenURL(openUrlString: String, windowType: ZCOpenUrl.WindowType, windowName: String? = null) {
        ZCBaseUtil.openUrl(openUrlString, openUrlHelper.activity, openUrlHelper.fragment, null, windowType, windowName)
    }
}
