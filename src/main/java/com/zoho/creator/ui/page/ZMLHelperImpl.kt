/*
 * Turns the elements of a markup-rendered page into Android behaviour and views, answering the
 * callbacks that the page renderer makes through ZMLHelper. Page actions are dispatched by number
 * into a custom function, an in-app component path or an external url, and image references become
 * Glide urls. Embedded forms, reports, pages and record summaries are built as views or fragments,
 * and each one shares the state listener that subclasses can supply. Widget JS requests from web
 * views run as async tasks that are tracked in a shared list. The listener registered at
 * construction cancels those tasks, and rich text HTML is rewritten so that its links go through a
 * JavaScript bridge.
 */
package com.zoho.creator.ui.page

import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.page.ZCJSWidgetRequest
import com.zoho.creator.framework.model.components.page.ZCJSWidgetResponse
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil
import com.zoho.creator.ui.base.DefaultOpenUrlParser
import com.zoho.creator.ui.base.OpenUrlUtil
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseActivity.ActivityLifecycleListener
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomWebViewClient
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ZCEmbeddableComponent
import com.zoho.creator.ui.page.ar.ARViewerBuilder
import com.zoho.creator.zml.android.interfaces.ZMLHelper
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.PageEmbed
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.model.Viewer
import com.zoho.creator.zml.android.util.CustomWebChromeClient
import com.zoho.creator.zml.android.util.CustomWebView

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList

import kotlinx.coroutines.runBlocking

import org.jsoup.Jsoup

/**
 * The fragment may be null. In that case the chrome client helper and lifecycle owner are null,
 * custom function actions do nothing, rich text loading cannot build its bridge, and embed indices
 * come from the local counter.
 */
open class ZMLHelperImpl(
    private val mActivity: ZCBaseActivity,
    private val zmlPageComponent: ZCComponent,
    private val zmlPageFragment: ZMLPageFragment?,
) : ZMLHelper {

    companion object {
        // Maps a page target constant to ZCOpenUrl.WindowType, defaulting to SAME_WINDOW
        private fun getWindowTypeFromPageConstant(windowType: String?): ZCOpenUrl.WindowType {
            var type = ZCOpenUrl.WindowType.SAME_WINDOW
            if (TextUtils.isEmpty(windowType)) {
                return type
            }
            // Any other non-empty value, for example "tab", matches no branch and keeps
            // SAME_WINDOW, which is the same result as an empty value.
            when (windowType) {
                "same-window" -> type = ZCOpenUrl.WindowType.SAME_WINDOW
                "new-window" -> type = ZCOpenUrl.WindowType.NEW_WINDOW
                "popup" -> type = (ZCOpenUrl.WindowType.POPUP_WINDOW)
            }
            return type
        }
    }

    /**
     * This fallback counter supplies container ids when no fragment provides a root-page index.
     * Each use post-increments it, so the first embed gets 0 and the next gets 1, which keeps ids
     * distinct within this helper.
     */
    private var embedIndex = 0

    override fun getGlideRequestManager(): RequestManager {
        return ZCBaseUtilKt.getGlideRequestManager(mActivity)
    }

    /**
     * The fragment itself serves as both chrome client helper and lifecycle owner, so both getters
     * return null when there is no fragment.
     */
    override fun getChromeClientHelper(): CustomWebChromeClient.WebChromeClientHelper? {
        return zmlPageFragment
    }

    override fun getLifecycleOwner(): LifecycleOwner? {
        return zmlPageFragment
    }

    /**
     * Dispatches on the numeric action type. Type 200 and any number not listed below do nothing.
     * Types 202, 203, 205 and 207 open an in-app path, 204 opens a decoded url, and 201 runs a
     * custom function.
     */
    override fun executePageAction(action: PageAction) {
        if (action.actionType == 200) {
            return
        }
        val actionParams = action.paramsMap
        when (action.actionType) {
            201 -> {
                // Custom functions run only through the fragment, so the action is dropped when
                // there is no fragment.
                zmlPageFragment?.let { fragment ->
                    if (action.isExecuteAfterConfirmation) {
                        // A blank confirmation message or button text falls back to a string
                        // resource, so the dialog always shows a message and two labels.
                        val message = if (action.confirmationMessage.isNullOrBlank()) {
                            mActivity.resources.getString(R.string.customfunction_defaultconfirmmsg)
                        } else {
                            action.confirmationMessage
                        }

                        val confirmButtonText = if (action.confirmButtonText.isNullOrBlank()) {
                            mActivity.resources.getString(R.string.ui_label_yes)
                        } else {
                            action.confirmButtonText
                        }

                        val cancelButtonText = if (action.cancelButtonText.isNullOrBlank()) {
                            mActivity.resources.getString(R.string.ui_label_no)
                        } else {
                            action.cancelButtonText
                        }

                        val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
                            mActivity,
                            "",
                            message,
                            confirmButtonText,
                            cancelButtonText,
                        )
                        // Replacing the positive button's listener means dismissal must happen
                        // here. The function runs only after the user confirms, and the negative
                        // button keeps the dialog's own handling.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            alertDialog.dismiss()
                            fragment.executeCustomFunction(action)
                        }
                    } else {
                        fragment.executeCustomFunction(action)
                    }
                }
            }
            202,
            203,
            205,
            -> {
                // A prebuilt zc_url in the params takes priority. A path is assembled from the
                // component params only when that url is empty.
                var zcUrl = actionParams["zc_url"] as String?
                val windowType: ZCOpenUrl.WindowType =
                    getWindowTypeFromPageConstant(actionParams["target"] as String?)
                if (TextUtils.isEmpty(zcUrl)) {
                    val componentType = actionParams["compType"] as String?
                    val environment = actionParams["environment"] as String? ?: ""
                    // Only form, report and page types are assembled, compared case-insensitively.
                    // Any other type leaves zcUrl empty, and the method returns below.
                    if (componentType.equals("form", true) || componentType.equals(
                            "report",
                            true
                        ) || componentType.equals(
                            "page",
                            true
                        )
                    ) {
                        // A non-blank appLinkName param replaces this page's app. The owner
                        // segment always comes from the hosting page.
                        var appLinkName = zmlPageComponent.appLinkName
                        if (!(actionParams["appLinkName"] as CharSequence?).isNullOrBlank()) {
                            appLinkName = actionParams["appLinkName"] as String
                        }
                        val paramString: String? = actionParams["parameters"] as String?
                        val buffer = StringBuffer()
                        // Owner "owner1", compType "form", componentLinkName "Add_Item" and
                        // parameters "a=1" give "/owner1/<app segment>/#form:Add_Item?a=1". The
                        // app segment comes from getAppLinkNameWithEnvironmentPath.
                        buffer.append("/").append(zmlPageComponent.appOwner).append("/")
                            .append(getAppLinkNameWithEnvironmentPath(appLinkName, environment))
                            .append("/#")
                            .append(componentType).append(":")
                            .append(actionParams["componentLinkName"] as String?)

                        // The '?' is appended only when parameters exist, so a path without
                        // parameters has no trailing '?'.
                        if (!TextUtils.isEmpty(paramString)) {
                            buffer.append("?").append(paramString as String)
                        }
                        zcUrl = buffer.toString()
                        // Keep the built url in the action params
                        actionParams["zc_url"] = zcUrl
                    }
                }
                // The url is blank when none was given and the component type was not one of the
                // three supported, so nothing opens.
                if (zcUrl.isNullOrBlank()) {
                    return
                }
                // Every url branch calls openUrl with the same fixed arguments and varies only the
                // url and window type. The fragment is passed through so the opened content can
                // relate to this page.
                ZCBaseUtil.openUrl(
                    zcUrl,
                    mActivity,
                    null,
                    windowType,
                    "",
                    2701,
                    false,
                    null,
                    true,
                    zmlPageFragment,
                    null,
                    false,
                )
            }
            204 -> {
                var url = actionParams["url"] as String?
                if (url.isNullOrBlank()) {
                    return
                }
                // Decoding turns "a%20b%2Fc" into "a b/c" and also turns '+' into a space. UTF-8
                // is a charset every Java runtime must support, so the catch does not fire for
                // this name.
                try {
                    url = URLDecoder.decode(url, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    //ignore
                }

                val windowType: ZCOpenUrl.WindowType =
                    getWindowTypeFromPageConstant(actionParams["target"] as String?)
                ZCBaseUtil.openUrl(
                    url,
                    mActivity,
                    null,
                    windowType,
                    "",
                    2701,
                    false,
                    null,
                    true,
                    zmlPageFragment,
                    null,
                    false,
                )
            }
            // This is the search action. It builds a path to the result component and carries the
            // search text in its query.
            207 -> {
                var appLinkName = actionParams["appLinkName"] as String? ?: ""
                val environment = actionParams["environment"] as String? ?: ""
                if (TextUtils.isEmpty(appLinkName)) {
                    appLinkName = zmlPageComponent.appLinkName
                }
                // When resultComponent is missing or empty, the result opens in a report.
                val resultComponent = actionParams["resultComponent"] as String?
                val componentType = if (TextUtils.isEmpty(resultComponent)) {
                    "report"
                } else {
                    resultComponent
                }
                val componentLinkName: String? = actionParams["linkName"] as String?
                val searchQueryParam: String? = {
                    if (componentType == "report") {
                        // For reports, the existing searchString is kept and the text is appended.
                        // searchString "x=1" with text "abc" gives "x=1&ZCPageSearchText=abc", and
                        // without a searchString the result is "ZCPageSearchText=abc".
                        val initialQueryParam: String? = actionParams["searchString"] as String?
                        (if (TextUtils.isEmpty(initialQueryParam)) "" else "$initialQueryParam&") +
                                "ZCPageSearchText" + "=" + actionParams["ZCPageSearchText"]
                    } else if (componentType == "page") {
                        // For pages, each "input.search.value" placeholder in the parameters is
                        // replaced by the search text. escapeReplacement keeps '$' and '\'
                        // literal, so "q=input.search.value" with the text "a$b" becomes "q=a$b".
                        val pageParams: String? = actionParams["parameters"] as String?
                        val searchText: String? = actionParams["ZCPageSearchText"] as String?
                        pageParams?.replace(
                            Regex("input\\.search\\.value"),
                            Regex.escapeReplacement(searchText ?: ""),
                        )
                    } else //ignore
                        ""
                }()
                // Unlike the 202 branch, '?' is always appended here, so an empty query leaves the
                // path ending in '?'.
                val buffer = StringBuffer()
                buffer.append("/").append(zmlPageComponent.appOwner).append("/").append(
                    getAppLinkNameWithEnvironmentPath(
                        appLinkName,
                        environment,
                    ),
                )
                    .append("/#").append(componentType).append(":").append(componentLinkName)
                    .append("?").append(searchQueryParam)
                val windowType: ZCOpenUrl.WindowType =
                    getWindowTypeFromPageConstant(actionParams["target"] as String?)
                ZCBaseUtil.openUrl(
                    buffer.toString(),
                    mActivity,
                    null,
                    windowType,
                    "",
                    2701,
                    false,
                    null,
                    true,
                    zmlPageFragment,
                    null,
                    false,
                )
            }
        }
    }

    /**
     * Resolves a gallery file name against this page's component into a download url pair, which
     * is wrapped for Glide.
     */
    override fun getGalleryImageDownloadURL(fileName: String): GlideUrl? {
        return ZCBaseUtilKt.getGlideUrl(
            ZOHOCreatorPageUtil.getMyLibraryImageSourceDownloadUrlPairForPage(
                zmlPageComponent,
                fileName,
            ),
        )
    }

    override fun transformImageUrl(value: String): GlideUrl? {
        // Blank values, and values already pointing at a v2 pageImage endpoint, are not converted.
        // All other values are tried as file references of this page's app.
        if (!value.isBlank() && !((value.contains("/mobileapi/v2/") || value.contains("/api/v2/")) && value.contains(
                "/pageImage"
            ))
        ) {
            val downloadUrl = ZCPageUtil.getCreatorFileDownloadUrlPair(value, zmlPageComponent.zcApp)
            if (downloadUrl != null) {
                return ZCBaseUtilKt.getGlideUrl(downloadUrl)
            }
        }
        // Reached when conversion was skipped or produced no pair, so the value itself is handed
        // to Glide.
        return ZCBaseUtilKt.getGlideUrl(value)
    }

    /**
     * The HTML fragment helper renders the snippet and receives the fragment and state listener so
     * the snippet takes part in the page like an embed does.
     */
    override fun getHTMLSnippetView(pageSnippet: PageSnippet, index: Int): View {
        return HTMLPageFragment.getHtmlFragmentForZMLDsp(
            mActivity,
            pageSnippet,
            index,
            zmlPageFragment,
            embeddableComponentStateHelper,
        )
    }

    /**
     * An empty owner or app link name falls back to the hosting page's owner or app, so an embed
     * that gives only a link name targets the same app.
     */
    override fun getEmbedView(zcPageEmbed: PageEmbed): View? {
        val context = mActivity
        val appOwnerName = zcPageEmbed.appOwnerName
        val appOwner = if (appOwnerName.isEmpty()) {
            zmlPageComponent.appOwner
        } else {
            appOwnerName
        }
        val appLinkName = zcPageEmbed.appLinkName
        val appLink = if (appLinkName.isEmpty()) {
            zmlPageComponent.appLinkName
        } else {
            appLinkName
        }
        val queryParams = zcPageEmbed.queryParams
        val linkName = zcPageEmbed.linkName


        // A ZCHtmlTag already attached to the model is used as it is. Otherwise, tag parameters
        // are parsed from the query string.
        val htmlTagParam =
            zcPageEmbed.tag.let { if (it is ZCHtmlTag) it else ZCPageUtil.getHtmlTagParamsForInlineTags(queryParams, true) }

        // A negative custom height means no fixed height, so -1 gives WRAP_CONTENT. A height of
        // 200 is treated as dp and converted to pixels for the screen density.
        val customHeightInPX = if (zcPageEmbed.customHeight >= 0) {
            ZCBaseUtil.dp2px(zcPageEmbed.customHeight, context)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }

        val componentType = zcPageEmbed.type
        var embedView: View? = null
        // The fragment's root-page index is preferred, and the local counter advances only when
        // there is no fragment. The index names the container view so that each embed gets its own
        // id.
        val embedIndex = zmlPageFragment?.getEmbedViewIndexForRootPage() ?: this.embedIndex++

        val resourceEmbedContainerId =
            ZCPageUtil.getResourceEmbedContainerId(embedIndex)

        // Resolves the app that owns the embedded component, taking the embed's environment string
        // into account.
        val embedApp = getApplicationForEmbedComponent(appOwner, appLink, zcPageEmbed.environment)

        when (componentType) {
            "form" -> {
                val embedFormComponent =
                    ZCComponent(embedApp, ZCComponentType.FORM, linkName, linkName, -1)
                embedView = ZCPageUtil.getViewForEmbedZCForm(
                    context,
                    embedFormComponent,
                    htmlTagParam,
                    null,
                    embeddableComponentStateHelper,
                    null,
                    resourceEmbedContainerId,
                    zcPageEmbed.elementId,
                    zmlPageFragment,
                )
            }
            "report",
            "page",
            "unknown",
            -> {
                // The loaded section list is searched first so that a known component's real type
                // is reused. A placeholder with the declared type and -1 is built only when no
                // match is found.
                var embedComponent = ZCBaseUtil.getComponentFromSections(
                    ZOHOCreator.currentSectionList,
                    appOwner,
                    appLink,
                    linkName,
                    true,
                    embedApp,
                )
                if (embedComponent == null) {
                    val compType: ZCComponentType = if (componentType == "page") {
                        ZCComponentType.ZML_PAGE
                    } else if (componentType == "report") {
                        ZCComponentType.REPORT
                    } else {
                        ZCComponentType.UNKNOWN
                    }
                    embedComponent =
                        ZCComponent(embedApp, compType, linkName, linkName, -1)
                }
                // Either the declared type or the found component's type selects the view. For
                // example, an "unknown" embed that resolves to a report component is rendered as a
                // report.
                if (componentType == "report" || ZCComponent.isReportComponent(
                        embedComponent.getType(),
                    )
                ) {
                    // Only embeds with embedType 0 always include their query. Models built from
                    // urls set embedType to -1 and therefore get false.
                    embedComponent.isNeedToIncludeQueryAlways = zcPageEmbed.embedType == 0
                    embedView = ZCPageUtil.getViewForEmbedReport(
                        context,
                        embedComponent,
                        htmlTagParam,
                        embedReportDefaultCustomProperties,
                        null,
                        embeddableComponentStateHelper,
                        resourceEmbedContainerId,
                        null,
                        zcPageEmbed.elementId,
                        zmlPageFragment,
                    )
                } else if (componentType == "page" || ZCComponent.isPageComponent(
                        embedComponent.getType(),
                    )
                ) {
                    embedView = ZCPageUtil.getViewForEmbedPage(
                        context,
                        embedComponent,
                        htmlTagParam,
                        null,
                        embeddableComponentStateHelper,
                        resourceEmbedContainerId,
                        null,
                        zmlPageFragment,
                    )
                } else if (componentType == "unknown") {
                    // Reached only for "unknown" when the found component is neither a report nor
                    // a page. The report properties are passed in case the component turns out to
                    // be a report.
                    embedView = ZCPageUtil.getViewForUnknownEmbedComponent(
                        context,
                        embedComponent,
                        htmlTagParam,
                        null,
                        embeddableComponentStateHelper,
                        embedReportDefaultCustomProperties,
                        resourceEmbedContainerId,
                        null,
                        zmlPageFragment,
                    )
                }
            }
            "record_summary" -> {
                // A record summary always targets a report and is opened for the record id held in
                // recLinkId.
                val embedReport =
                    ZCComponent(embedApp, ZCComponentType.REPORT, linkName, linkName, -1)
                embedView = ZCPageUtil.getViewForEmbedRecordSummary(
                    context,
                    embedReport,
                    htmlTagParam,
                    zcPageEmbed.recLinkId,
                    null,
                    embeddableComponentStateHelper,
                    resourceEmbedContainerId,
                    null,
                    zmlPageFragment,
                )
            }
        }
        // Any other type string leaves the view null, and null is returned. Otherwise the view
        // fills the parent's width and uses the computed height.
        embedView?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            customHeightInPX,
        )
        return embedView
    }

    /**
     * The pixel height is converted back to dp because the model-based overload treats
     * customHeight as dp and converts it to pixels again. For example, 300 px at density 2 becomes
     * 150 dp and then 300 px.
     */
    override fun getEmbedView(
        embedUrl: String,
        widthInPx: Int,
        heightInPx: Int,
    ): View? {
        val pageEmbed: PageEmbed = getEmbedModelFromURL(embedUrl) ?: return null
        pageEmbed.heightType = "custom"
        pageEmbed.customHeight = ZCBaseUtil.px2dp(heightInPx, mActivity)
        return getEmbedView(pageEmbed)
    }

    /**
     * Returns null in these cases: blank input, a url the parser does not recognise, a missing
     * owner, app or component name, or a url that maps to no embed type.
     */
    fun getEmbedModelFromURL(embedUrl: String): PageEmbed? {
        if (embedUrl.isBlank()) {
            return null
        }
        val response = DefaultOpenUrlParser().parseIfCreatorUrl(
            embedUrl,
            ZCOpenUrl.WindowType.NEW_WINDOW,
            zmlPageComponent.zcApp,
        )

        val embedModel: PageEmbed?
        if (response != null) {
            val componentLinkName = response.componentLinkName
            if (!componentLinkName.isNullOrBlank() && !response.appLinkName.isBlank() && !response.appOwnerName.isBlank()) {
                val urlQueryParams = response.queryString
                val componentName: String?
                val queryParams: String?
                val eventParams: String?

                if (response.componentAction === OpenUrlUtil.ComponentAction.RECORD_SUMMARY) {
                    componentName = "record_summary"
                    queryParams = null
                    eventParams = urlQueryParams
                } else if (response.isRecordEditUrl) {
                    queryParams = urlQueryParams
                    eventParams = null
                    componentName = "form"
                } else if (response.componentLoadingType == 3 || response.componentLoadingType == 2) {
                    //Only report, page, form and unknown components are mapped to an embed type.
                    val componentType = response.componentType
                    // Reached only for loading types 2 and 3. Both page component types map to
                    // "page", and any other component type yields null, so no model is built.
                    componentName = if (componentType === ZCComponentType.REPORT) {
                        "report"
                    } else if (componentType === ZCComponentType.ZML_PAGE || componentType === ZCComponentType.PAGE) {
                        "page"
                    } else if (componentType === ZCComponentType.FORM) {
                        "form"
                    } else if (componentType === ZCComponentType.UNKNOWN) {
                        "unknown"
                    } else {
                        null
                    }
                    queryParams = urlQueryParams
                    eventParams = null
                } else {
                    eventParams = null
                    queryParams = eventParams
                    componentName = null
                }

                if (componentName.isNullOrBlank()) {
                    return null
                }
                embedModel = PageEmbed(
                    response.appOwnerName,
                    response.appLinkName,
                    componentLinkName,
                    componentName,
                    queryParams ?: "",
                    eventParams ?: "",
                )

                embedModel.environment = ZCPageUtil.getEnvironmentString(response.environment)
                // With embedType set to -1, the report branch of getEmbedView sets
                // isNeedToIncludeQueryAlways to false.
                embedModel.embedType = -1
                // A parsed html tag carries the query params as field values. When the tag is
                // null, getEmbedView parses tag params from the query instead.
                embedModel.tag = response.htmlTag?.also {
                    it.fieldValueParams = queryParams ?: ""
                }
                return embedModel
            }
        }
        return null
    }

    // Finds the embedded fragment by its tag and refreshes it through the report module helper
    override fun refreshEmbedView(id: String, target: Any?) {
        // Nothing happens for an empty id, a missing or detached fragment, an unknown tag, a
        // missing report helper, or a target that is not an embeddable component.
        if (TextUtils.isEmpty(id)) {
            return
        }
        // The isAdded check matters because childFragmentManager throws IllegalStateException when
        // the fragment is not attached to a host.
        if (zmlPageFragment == null || !zmlPageFragment.isAdded) {
            return
        }
        val fragmentManager = zmlPageFragment.childFragmentManager
        val embedFragment = fragmentManager.findFragmentByTag(id)
        val reportHelper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
        if (reportHelper != null && embedFragment != null && target is ZCEmbeddableComponent) {
            reportHelper.refreshReportOnRelatedElementChangeInPage(
                embedFragment,
                (target as ZCEmbeddableComponent),
            )
        }
    }

    /**
     * Returns false when the url is not a widget request, so the web view handles the url itself.
     * Returning true marks the url as consumed, even while upload data is still being fetched.
     */
    override fun handleWidgetJSRequest(webView: CustomWebView, url: String): Boolean {
        val request = ZCJSWidgetRequest.getInstance(url)
        if (request == null) {
            return false
        }
        if ("upload" == request.operationType) {
            // An upload first fetches the file content from the page's JS by request id. The
            // request runs only once a non-null value comes back, so a null value leaves it
            // unsent.
            webView.evaluateJS(
                "getFileFromRequest(\"" + request.requestId + "\")",
                object : CustomWebView.JSEvaluationListener {
                    override fun onJSEvaluationFinished(value: String?) {
                        if (value != null) {
                            request.setFileData(value)
                            executeJSWidgetRequest(webView, request)
                        }
                    }
                },
            )
        } else {
            executeJSWidgetRequest(webView, request)
        }
        return true
    }

    /**
     * Runs the request as an async task that stays tracked until it completes. The task then calls
     * the page's JS with the request id, the response and the error description.
     */
    private fun executeJSWidgetRequest(webView: WebView, request: ZCJSWidgetRequest) {
        val asyncTask =
            JSWidgetRequestTask.getResponseForJSWidgetRequest(zmlPageComponent, request, object : JSWidgetRequestTask.JSWidgetRequestCallback {
                override fun onRequestCompleted(jsWidgetRequestTask: JSWidgetRequestTask, response: ZCJSWidgetResponse) {
                    onAsyncTaskCompleted(jsWidgetRequestTask)
                    // Download requests are answered through a different JS function from other
                    // requests. Both functions take the id, the response and the error text as
                    // string arguments.
                    val script: String = if ("download" == request.operationType) {
                        "javascript:responseForDownloadRequest(\"" + request.requestId + "\",\"" + response.getWidgetResponse() + "\",\"" + response.getErrorDescription(
                            true,
                        ) + "\")"
                    } else {
                        "javascript:responseForRequest(\"" + request.requestId + "\",\"" + response.getWidgetResponse() + "\",\"" + response.getErrorDescription(
                            true,
                        ) + "\")"
                    }
                    // evaluateJavascript is available from KitKat onward. Older versions run the
                    // same javascript: url through loadUrl.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(script, null)
                    } else {
                        webView.loadUrl(script)
                    }
                }
            })
        // Registered after creation so the lifecycle listener can cancel the task. The callback
        // removes the task again once it has completed.
        onAsyncTaskStarted(asyncTask)
    }

    /**
     * Binds a web view client to this page's app and turns JavaScript on. It also exposes a bridge
     * object named ZCAndroid that the rewritten links call, which requires a non-null fragment.
     */
    override fun doChangesAndLoadRichTextData(webView: CustomWebView, data: String): Boolean {
        val creatorApplication = zmlPageComponent.zcApp
        webView.webViewClient = ZCCustomWebViewClient(creatorApplication)
        webView.getSettings().setJavaScriptEnabled(true)
        webView.addJavascriptInterface(
            JavaScriptInterface(mActivity, zmlPageFragment!!),
            "ZCAndroid",
        )

        // The HTML is parsed so that font-face rules can be added to the head and links rewritten
        // before loading. Without a head element, no font rules are added.
        val doc = Jsoup.parse(data)
        val headers = doc.select("head")
        if (headers.size > 0) {
            // runBlocking waits on the calling thread for the suspending font url lookup, because
            // the head must be complete before the HTML is serialised.
            val fontDownloadUrl = runBlocking {
                TypefaceManager.INSTANCE.getFontStyleDownloadUrl(mActivity, ZCCustomTextStyle.NORMAL)
            }
            ZCPageUtil.insertFontFaceConfigurationToHtml(headers.first()!!, fontDownloadUrl)
        }
        val anchorsAndAreas = doc.select("a,area")
        // Every anchor and image-map area is rewritten so that taps go through the bridge. For
        // example, the href a"b becomes onclick ZCAndroid.openURL("a\"b").
        for (element in anchorsAndAreas) {
            val url = element.attr("href")
            // Keep the url inside the JS string literal of the onclick handler
            val escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"")
            element.attr(
                "href",
                "javascript:void();",
            ) //Disable URL, the url is opened from the onclick event instead
            element.attr("onclick", "ZCAndroid.openURL(\"$escapedUrl\")")
        }
        val html = doc.toString()
        // The base url lets relative links and resources in the rich text resolve against the host
        // returned by ZCPageUtil. The empty string fills the history url argument.
        val zcBaseUrl = ZCPageUtil.getCreatorLiveUrl()
        webView.loadDataWithBaseURL(
            zcBaseUrl,
            html,
            "text/html",
            "utf-8",
            "",
        )
        return true
    }

    /**
     * Created lazily on the first tracked task, so it stays null until a widget request runs.
     */
    private var asyncTasks: MutableList<AsyncTask<*, *, *>>? = null

    private fun onAsyncTaskStarted(task: AsyncTask<*, *, *>?) {
        if (task == null) {
            return
        }
        if (asyncTasks == null) {
            asyncTasks = ArrayList(1)
        }
        asyncTasks?.add(task)
    }

    private fun onAsyncTaskCompleted(task: AsyncTask<*, *, *>) {
        asyncTasks?.remove(task)
    }

    /**
     * This property is declared before the init block so it is already assigned when init
     * registers it. Kotlin runs property initializers and init blocks in source order, so moving
     * init above this line would register null.
     */
    private val activityLifecycleListener: ActivityLifecycleListener =
        ActivityLifecycleListener {
            // Cancel all the async tasks
            asyncTasks?.let {
                for (task in asyncTasks!!) {
                    // cancel(true) may interrupt a task that is running. The list is then cleared
                    // so that later completions find nothing to remove.
                    task.cancel(true)
                }
                it.clear()
            }
        }

    init {
        mActivity.addActivityLifecycleListener(activityLifecycleListener)
    }

    /**
     * A fragment-based counterpart of getEmbedView with the same owner and app fallback and the
     * same type selection. It uses no container id, element id or height, and returns null for
     * unrecognised types.
     */
    fun getEmbedFragment(zcPageEmbed: PageEmbed): Fragment? {
        val appOwnerName = zcPageEmbed.appOwnerName
        val appLinkName = zcPageEmbed.appLinkName
        val queryParams = zcPageEmbed.queryParams
        val linkName = zcPageEmbed.linkName
        val appOwner = if (TextUtils.isEmpty(appOwnerName)) {
            zmlPageComponent.appOwner
        } else {
            appOwnerName
        }
        val appLink = if (TextUtils.isEmpty(appLinkName)) {
            zmlPageComponent.appLinkName
        } else {
            appLinkName
        }

        val htmlTagParam = zcPageEmbed.tag.let { if (it is ZCHtmlTag) it else ZCPageUtil.getHtmlTagParamsForInlineTags(queryParams, true) }

        val componentType = zcPageEmbed.type
        var embedFragment: Fragment? = null
        val embedApp = getApplicationForEmbedComponent(appOwner, appLink, zcPageEmbed.environment)
        when (componentType) {
            "form" -> {
                val embedFormComponent =
                    ZCComponent(embedApp, ZCComponentType.FORM, linkName, linkName, -1)
                embedFragment = ZCPageUtil.getFragmentForEmbedZCForm(
                    embedFormComponent,
                    htmlTagParam,
                    null,
                    embeddableComponentStateHelper,
                )
            }
            "report",
            "page",
            "unknown",
            -> {
                var embedComponent = ZCBaseUtil.getComponentFromSections(
                    ZOHOCreator.currentSectionList,
                    appOwner,
                    appLink,
                    linkName,
                    true,
                    embedApp,
                )
                if (embedComponent == null) {
                    val compType: ZCComponentType = if (componentType == "page") {
                        ZCComponentType.ZML_PAGE
                    } else if (componentType == "report") {
                        ZCComponentType.REPORT
                    } else {
                        ZCComponentType.UNKNOWN
                    }
                    embedComponent =
                        ZCComponent(embedApp, compType, linkName, linkName, -1)
                }
                // This uses the same order as the view builder: the report check comes first, then
                // the page check, and the generic fragment is used only for "unknown".
                if (componentType == "report" || ZCComponent.isReportComponent(embedComponent.getType())) {
                    embedComponent.isNeedToIncludeQueryAlways = zcPageEmbed.embedType == 0
                    embedFragment = ZCPageUtil.getFragmentForEmbedReport(
                        embedComponent,
                        htmlTagParam,
                        embedReportDefaultCustomProperties,
                        null,
                        embeddableComponentStateHelper,
                    )
                } else if (componentType == "page" || ZCComponent.isPageComponent(embedComponent.getType())) {
                    embedFragment = ZCPageUtil.getFragmentForEmbedPage(
                        embedComponent,
                        htmlTagParam,
                        null,
                        embeddableComponentStateHelper,
                    )
                } else if (componentType == "unknown") {
                    embedFragment = ZCPageUtil.getFragmentForUnknownEmbedComponent(
                        embedComponent,
                        htmlTagParam,
                        null,
                        embeddableComponentStateHelper,
                        embedReportDefaultCustomProperties,
                    )
                }
            }
            "record_summary" -> {
                val embedReport =
                    ZCComponent(embedApp, ZCComponentType.REPORT, linkName, linkName, -1)
                embedFragment = ZCPageUtil.getFragmentForEmbedRecordSummary(
                    embedReport,
                    htmlTagParam,
                    zcPageEmbed.recLinkId,
                    null,
                    embeddableComponentStateHelper,
                )
            }
        }
        return embedFragment
    }

    /**
     * Computed on each access. When the fragment enables auto scrolling for embedded reports, a
     * properties object with auto scrolling is returned; otherwise null is passed to the builders.
     */
    private val embedReportDefaultCustomProperties: ReportProperties?
        get() {
            if (zmlPageFragment == null || !zmlPageFragment.isAutoScrollingEnabledForEmbedReport()) {
                return null
            }
            val reportProperties = ReportProperties()
            reportProperties.autoScrollingEnabled = true
            return reportProperties
        }

    /**
     * Converts the environment text, in the form used in urls, into its enum before the embedded
     * component's app is resolved relative to this page.
     */
    private fun getApplicationForEmbedComponent(
        appOwnerName: String,
        appLinkName: String,
        environment: String,
    ): ZCApplication {
        return ZCPageUtil.getApplicationForEmbedComponent(
            zmlPageComponent,
            appOwnerName,
            appLinkName,
            OpenUrlUtil.getEnvironmentEnumFromStringInUrl(environment),
        )
    }

    /**
     * Converts the environment with getEnvironmentEnum, which differs from the conversion above,
     * and builds the app segment of an in-app path.
     */
    private fun getAppLinkNameWithEnvironmentPath(
        appLinkName: String,
        environment: String,
    ): String {
        return ZCPageUtil.getAppLinkNameWithEnvironmentPath(
            appLinkName,
            ZCPageUtil.getEnvironmentEnum(environment),
        )
    }

    /**
     * Only viewer type 1 is built, as an AR viewer, and its container id comes from the same index
     * source as embeds. Other viewer types return null.
     */
    override fun getViewerLayout(viewerElement: Viewer, parent: ViewGroup): View? {
        return if (viewerElement.viewerType == 1) {
            val viewerView = ARViewerBuilder(mActivity, zmlPageFragment, zmlPageComponent, viewerElement)
            val embedIndex = zmlPageFragment?.getEmbedViewIndexForRootPage() ?: this.embedIndex++
            viewerView.build(parent, ZCPageUtil.getResourceEmbedContainerId(embedIndex))
        } else {
            null
        }
    }

    override fun getTypeface(context: Context, fontInfo: FontInfo): Typeface? {
        return ZCPageUtil.getTypeface(context, fontInfo)
    }

    /**
     * Null in this class. Subclasses override it to receive state changes from every embedded
     * view, fragment and snippet created above.
     */
    open val embeddableComponentStateHelper: EmbeddableComponentStateListener?
        get() = null
}
