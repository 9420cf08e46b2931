/*
 * Turns an open-url string or a list of ZCOpenUrl values into at most one navigation handed to
 * DefaultOpenUrlHandler, and builds or normalises Creator URLs. The string overload wraps its
 * input and forwards it to the list overload. That overload lets OpenUrlInterceptorDelegate
 * consume URLs first, picks one URL to open, and passes it with any leftovers to internalOpenUrl.
 * internalOpenUrl packs the call context into an OpenUrlClientHelper and calls parse. All paths
 * read the shared ZOHOCreator.currentComponent, and internalOpenUrl also needs
 * ZOHOCreator.currentApplication to be set.
 */
package com.zoho.creator.ui.base

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.ZCOpenUrl.WindowType
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorDelegate

@Suppress("INACCESSIBLE_TYPE")
object OpenUrlUtil {

    enum class ScriptAction {
        PAGE_BACK,
        PAGE_CLOSE,
        PAGE_REFRESH,
        PAGE_RELOAD,
        DIALOG_CLOSE,
        PAGE_PARENT_BACK,
        PAGE_PARENT_CLOSE,
        PAGE_PARENT_REFRESH,
        PAGE_PARENT_RELOAD,
        PAGE_OPEN_URL
    }

    /**
     * NONE is the default that OpenUrlInfo.componentAction starts with.
     */
    enum class ComponentAction {
        NONE,
        RECORD_SUMMARY,
        REPORT_PDF,
        REPORT_PRINT,
        EXPORT
    }

    /**
     * An instance given to openUrl is stored on OpenUrlClientHelper.callback for
     * DefaultOpenUrlHandler; nothing in this object calls its methods.
     */
    interface Callback {
        fun handleUnableToOpenUrl(): Boolean

        fun performActionIfUnableToOpenUrl()

        fun getAsyncCallback(): OpenUrlAsyncCallHandling.Callback?

        fun getImageCallback(): ZCBaseUtil.DownloadImageCallback?
    }

    object QueryParams

    /**
     * The URL string is fixed at construction, but windowType stays mutable after it.
     */
    abstract class BaseUrlInfo(
        val openUrlString: String,
        var windowType: WindowType
    )

    /**
     * String fields default to empty rather than null, and OpenUrlValueHolder.isAppDetailsValid
     * treats empty owner or app link names as invalid.
     */
    class OpenUrlInfo(openUrlString: String, windowType: WindowType) : BaseUrlInfo(openUrlString, windowType) {
        var host: String? = null
        var appOwnerName: String = ""
        var environment: ZCEnvironment = ZCEnvironment.PRODUCTION
        var appLinkName: String = ""
        var componentLinkName: String? = ""
        var componentAction: ComponentAction = ComponentAction.NONE
        var componentType: ZCComponentType = ZCComponentType.UNKNOWN
        var componentLoadingType: Int = 1
        var queryString: String? = ""
        var zcNextUrlInfo: String? = ""
        var htmlTag: ZCHtmlTag? = null
        var fileName: String? = null
        var scriptAction: ScriptAction? = null
        var scriptActionURL: ZCOpenUrl? = null
        var isRecordEditUrl: Boolean = false
        var pdfOrientation: String? = null
        var pdfSize: String? = null
        var exportAction: String? = null
        var isSectionUrl: Boolean = false
        /**
         * Built on first access from the owner, link name and environment as they are at that
         * moment, so later changes to those fields do not reach an already-read zcApp.
         */
        val zcApp: ZCApplication by lazy { getZCApplicationFromOpenUrlInfo(this) }

        fun setScheme(str: String?) {
        }
    }

    open class UnHandledUrl(openUrlString: String, windowType: WindowType) : BaseUrlInfo(openUrlString, windowType)

    class ImageDownloadUrl(openUrlString: String, windowType: WindowType, val fileName: String, val headers: Map<String, String>?) : BaseUrlInfo(openUrlString, windowType)

    class MobileImageDownloadUrl(openUrlString: String, windowType: WindowType) : BaseUrlInfo(openUrlString, windowType)

    /**
     * A fresh helper is made for each internalOpenUrl call; zohoUser and isReloadFormAfterPrint
     * can only be changed from inside this class.
     */
    class OpenUrlClientHelper(val activity: AppCompatActivity) {
        var fragment: Fragment? = null
        var zohoUser: ZOHOUser? = null
            private set
        var requestCode: Int = -1
        var remainingOpenUrlList: MutableList<ZCOpenUrl> = ArrayList()
        var callback: Callback? = null
        var isPreviousFormIsOfflineCapable: Boolean = false
        var isReloadFormAfterPrint: Boolean = false
            private set
    }

    /**
     * A null or empty openUrl still delegates with a null ZCOpenUrl, so a non-empty
     * remainingUrlsList is processed anyway.
     */
    fun openUrl(
        activity: AppCompatActivity,
        fragment: Fragment?,
        openUrl: String?,
        openUrlWindowType: WindowType?,
        pageSrcName: String?,
        remainingUrlsList: MutableList<ZCOpenUrl>?,
        requestCode: Int,
        zcHtmlTag: ZCHtmlTag?,
        callback: Callback?
    ): OpenUrlActionResult {
        var zcOpenUrl: ZCOpenUrl? = null
        if (openUrl != null && openUrl.length > 0) {
            // A missing window type is treated as NEW_WINDOW, and pageSrcName is only passed on
            // when it is non-empty.
            val finalWindowType: WindowType = openUrlWindowType ?: WindowType.NEW_WINDOW
            val openUrlWithSrcName: ZCOpenUrl = if (pageSrcName != null && pageSrcName.length > 0) {
                ZCOpenUrl(openUrl, finalWindowType, pageSrcName)
            } else {
                ZCOpenUrl(openUrl, finalWindowType)
            }
            zcOpenUrl = openUrlWithSrcName
            ZCBaseUtil.updateHashURLToFullURL(ZOHOCreator.currentComponent, zcOpenUrl)
        }
        return openUrl(activity, fragment, zcOpenUrl, remainingUrlsList, requestCode, zcHtmlTag, callback)
    }

    /**
     * Mutates the caller's remainingOpenUrlList: openUrl may be inserted at its front, and the
     * list is cleared once a URL is scheduled.
     */
    fun openUrl(
        activity: AppCompatActivity,
        fragment: Fragment?,
        openUrl: ZCOpenUrl?,
        remainingOpenUrlList: MutableList<ZCOpenUrl>?,
        requestCode: Int,
        zcHtmlTag: ZCHtmlTag?,
        callback: Callback?
    ): OpenUrlActionResult {
        val openUrlInterceptorDelegate: OpenUrlInterceptorDelegate = OpenUrlInterceptorDelegate(activity, fragment)
        if (remainingOpenUrlList != null && !remainingOpenUrlList.isEmpty()) {
            // contains relies on ZCOpenUrl equality, so a URL already in the list is not queued
            // twice.
            if (openUrl != null && !remainingOpenUrlList.contains(openUrl)) {
                remainingOpenUrlList.add(0, openUrl)
            }
            // Work on a copy so that removing the chosen URL and interception do not touch the
            // caller's list before it is cleared.
            val openUrlList: MutableList<ZCOpenUrl> = remainingOpenUrlList.toMutableList()
            // The size is taken before any removal or interception.
            val eleLength: Int = openUrlList.size
            for (urlItem: ZCOpenUrl in openUrlList) {
                ZCBaseUtil.updateHashURLToFullURL(ZOHOCreator.currentComponent, urlItem)
            }
            // The last URL that opens in the same or parent window is taken out and opened last
            var i: Int = openUrlList.size - 1
            var eleToStay: ZCOpenUrl? = null
            if (i >= 0) {
                // Walks back from the last index, so the last SAME_WINDOW or PARENT_WINDOW URL
                // wins; for [A NEW, B SAME, C NEW], C is skipped, B is removed and kept, and [A,
                // C] goes on.
                while (true) {
                    val itr: Int = i - 1
                    val item: ZCOpenUrl = openUrlList.get(i)
                    if (item.openUrlWindowType != WindowType.SAME_WINDOW && item.openUrlWindowType != WindowType.PARENT_WINDOW) {
                        i = itr
                    } else {
                        openUrlList.removeAt(i)
                        eleToStay = item
                        break
                    }
                    if (itr < 0) {
                        break
                    }
                    i = itr
                }
            }
            // Only URLs that the interceptor did not handle come back here.
            val executableUrlList: MutableList<ZCOpenUrl> = openUrlInterceptorDelegate.handleOpenUrlList(openUrlList)
            // With no same- or parent-window URL, the last executable URL is opened and the rest
            // of the executable list is cleared, so only that one URL reaches internalOpenUrl.
            if (eleToStay == null) {
                if (!executableUrlList.isEmpty()) {
                    eleToStay = executableUrlList.last() as ZCOpenUrl
                    executableUrlList.clear()
                } else if (executableUrlList.isEmpty() && eleLength > 0) {
                    // Reached when the interceptor handled every URL in the list.
                    return OpenUrlActionResult(OpenUrlActionResult.Status.URLS_EXECUTED_IN_IFRAME)
                } else {
                    return OpenUrlActionResult(OpenUrlActionResult.Status.NOT_FOUND)
                }
            }
            // The leftover executable URLs travel on in executableUrlList, not in the caller's
            // list.
            remainingOpenUrlList.clear()
            internalOpenUrl(activity, fragment, eleToStay, executableUrlList, requestCode, zcHtmlTag, callback)
            return OpenUrlActionResult(OpenUrlActionResult.Status.SCHEDULED)
        } else if (openUrl == null) {
            return OpenUrlActionResult(OpenUrlActionResult.Status.NOT_FOUND)
        } else {
            ZCBaseUtil.updateHashURLToFullURL(ZOHOCreator.currentComponent, openUrl)
            // A true result means the interceptor handled the URL itself, so no handler is
            // started.
            if (openUrlInterceptorDelegate.handleOpenUrl(openUrl)) {
                return OpenUrlActionResult(OpenUrlActionResult.Status.URLS_EXECUTED_IN_IFRAME)
            }
            internalOpenUrl(activity, fragment, openUrl, null, requestCode, zcHtmlTag, callback)
            return OpenUrlActionResult(OpenUrlActionResult.Status.SCHEDULED)
        }
    }

    /**
     * Runs the handler for a single URL; an empty URL value returns silently without building
     * anything.
     */
    private fun internalOpenUrl(
        activity: AppCompatActivity,
        fragment: Fragment?,
        actualOpenUrl: ZCOpenUrl,
        remainingOpenUrlList: MutableList<ZCOpenUrl>?,
        requestCode: Int,
        zcHtmlTag: ZCHtmlTag?,
        callback: Callback?
    ) {
        if (actualOpenUrl.openUrlValue.length == 0) {
            return
        }
        val clientHelper: OpenUrlClientHelper = OpenUrlClientHelper(activity)
        clientHelper.fragment = fragment
        clientHelper.requestCode = requestCode
        clientHelper.remainingOpenUrlList = remainingOpenUrlList ?: ArrayList()
        clientHelper.callback = callback
        val curComponent: ZCComponent? = ZOHOCreator.currentComponent
        // The offline flag is copied only when the current component is a form.
        if (!(curComponent == null || curComponent.getType() != ZCComponentType.FORM)) {
            clientHelper.isPreviousFormIsOfflineCapable = curComponent.getShouldStoredInOffline()
        }
        val openUrlInterceptorDelegate: OpenUrlInterceptorDelegate = OpenUrlInterceptorDelegate(activity, fragment)
        // Throws if no current application is set.
        val client: ZCApplication = ZOHOCreator.currentApplication!!
        val defaultOpenUrlHandler: DefaultOpenUrlHandler = DefaultOpenUrlHandler(client, clientHelper, openUrlInterceptorDelegate, zcHtmlTag)
        // DefaultOpenUrlHandler takes over from here, using clientHelper for the context and the
        // leftover URL list.
        defaultOpenUrlHandler.parse(actualOpenUrl)
    }

    fun getZCApplicationFromOpenUrlInfo(openUrlInfo: OpenUrlInfo): ZCApplication {
        // The display name is derived from the link name, and the environment is set separately
        // afterwards.
        val zcApplication: ZCApplication = ZCApplication(openUrlInfo.appOwnerName, ZCBaseUtil.getDisplayNameFromLinkName(openUrlInfo.appLinkName), openUrlInfo.appLinkName, false, null)
        zcApplication.setCurrentEnvironment(openUrlInfo.environment)
        return zcApplication
    }

    /**
     * Only the exact lowercase strings match, so "Stage" or an empty string gives PRODUCTION.
     */
    fun getEnvironmentEnumFromStringInUrl(envStr: String): ZCEnvironment {
        return when {
            envStr == "stage" -> ZCEnvironment.STAGE
            envStr == "development" -> ZCEnvironment.DEVELOPMENT
            else -> ZCEnvironment.PRODUCTION
        }
    }

    fun constructURLForComponent(zcComp: ZCComponent): String? {
        val urlWithoutPrefix: String? = constructURLWithoutPrefixForComponent(zcComp)
        return if (urlWithoutPrefix != null) {
            "https://${urlWithoutPrefix}"
        } else {
            null
        }
    }

    fun constructURLWithoutPrefixForComponent(zcComp: ZCComponent): String? {
        val buffer: StringBuilder = StringBuilder()
        buffer.append(ZOHOCreator.creatorServerDomain)
        buffer.append("/")
        val actualURL: String? = constructURLWithoutDomainForComponent(zcComp)
        return if (actualURL != null) {
            buffer.append(actualURL)
            buffer.toString()
        } else {
            null
        }
    }

    /**
     * Form is tested before report and page; owner "owner1", STAGE, app "crm" and form "lead" give
     * "owner1/environment/stage/crm/#Form:lead". Types other than these and the two approvals
     * types return null.
     */
    fun constructURLWithoutDomainForComponent(zcComp: ZCComponent): String? {
        val middlePath: String = getEnvironmentAdditionString(zcComp.getZCApp().getCurrentEnvironment())
        var compURLPart: String = ""
        if (zcComp.getType() == ZCComponentType.FORM) {
            compURLPart = "#Form:${zcComp.getComponentLinkName()}"
        } else if (zcComp.isReportComponent) {
            compURLPart = "#Report:${zcComp.getComponentLinkName()}"
        } else if (zcComp.isPageComponent()) {
            compURLPart = "#Page:${zcComp.getComponentLinkName()}"
        } else if (zcComp.getType() == ZCComponentType.APPROVALS_PENDING) {
            compURLPart = "#Approvals:Pending"
        } else if (zcComp.getType() != ZCComponentType.APPROVALS_COMPLETED) {
            return null
        } else {
            compURLPart = "#Approvals:Completed"
        }
        return "${zcComp.getAppOwner()}${middlePath}/${zcComp.getAppLinkName()}/${compURLPart}"
    }

    fun getEnvironmentAdditionString(env: ZCEnvironment): String {
        return when (env) {
            ZCEnvironment.DEVELOPMENT -> "/environment/development"
            ZCEnvironment.STAGE -> "/environment/stage"
            // Production adds no path segment.
            ZCEnvironment.PRODUCTION -> ""
        }
    }

    fun fixAndParseUrl(openUrl: String): Uri {
        var urlString: String = openUrl
        if (urlString.startsWith("#")) {
            val domain: String? = ZOHOCreator.creatorServerDomain
            val prefix: String = ZOHOCreator.prefix
            urlString = "${prefix}://${domain}${urlString}"
        } else if (urlString.startsWith("/")) {
            val prefix: String = ZOHOCreator.prefix
            val domain: String? = ZOHOCreator.creatorServerDomain
            urlString = "${prefix}://${domain}${urlString}"
        } else if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
            // A "://" not preceded by '/', '#' or '?' means the URL already has its own scheme
            var addPrefix: Boolean = true
            val colonSlashIdx: Int = urlString.indexOf("://")
            if (colonSlashIdx != -1) {
                val delimiters: CharArray = charArrayOf('/', '#', '?')
                val firstDelimIdx: Int = urlString.indexOfAny(delimiters, 0, false)
                if (firstDelimIdx == -1 || firstDelimIdx >= colonSlashIdx) {
                    addPrefix = false
                }
            }
            if (addPrefix) {
                urlString = "https://${urlString}"
            }
        }
        val openURIWithoutEncoding: Uri = Uri.parse(urlString)
        val builder: Uri.Builder = openURIWithoutEncoding.buildUpon()
        val fragment: String? = openURIWithoutEncoding.getEncodedFragment()
        if (fragment != null && fragment.contains("?")) {
            val idx: Int = fragment.indexOf("?")
            // A trailing '?' sets no query, but the fragment is still cut at it.
            if (fragment.length > idx + 1) {
                val query: String = fragment.substring(idx + 1)
                builder.encodedQuery(query)
            }
            val fragmentWithoutQuery: String = fragment.substring(0, idx)
            builder.encodedFragment(fragmentWithoutQuery)
        }
        return builder.build()
    }
}
