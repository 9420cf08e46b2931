/*
 * Turns the HTML of a page or page snippet into markup the app's web view can show, and records
 * every embedded app component it finds. parseRawHtmlData renames print onclick handlers, gathers
 * openWindowTask calls and sends the text through HtmlSanitizer; the sanitized result goes to
 * parseResultOnDefault. parseHtmlData parses with Jsoup, adds viewport, font and stylesheet tags,
 * and turns every link into a ZCAndroid bridge call. It resolves each embedded component's type,
 * swaps components that cannot be shown inline for buttons, cuts the DOM around inline ones into
 * seperatedHtmlObjects and posts the result to htmlData. setPageData has to run before any parse,
 * because the lookups read zcComponent and zcApplication.
 */
package com.zoho.creator.ui.page.viewmodel

import android.app.Application
import android.text.TextUtils
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.ZCOpenUrl.WindowType
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.page.ZCHtmlView
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.DefaultOpenUrlParser
import com.zoho.creator.ui.base.HtmlSanitizer
import com.zoho.creator.ui.base.JsEvaluationListener
import com.zoho.creator.ui.base.OpenUrlUtil
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.page.ZCPageUtil
import com.zoho.creator.ui.page.model.EmbedComponentInfo
import com.zoho.creator.ui.page.model.PivotElementData
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.util.ZMLUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Entities
import org.jsoup.nodes.Node
import org.jsoup.parser.Parser
import org.jsoup.parser.Tag
import org.jsoup.select.Elements

/**
 * Holds both the per-document parse state, which parseHtmlData resets, and the lookup caches,
 * which it keeps across parses. applicationInstance is the context for the sanitizer and for async
 * execution, and the layout-direction fallback when no activity is set.
 */
class HTMLPageViewModel(private val applicationInstance: Application) : PageBaseViewModel(applicationInstance) {
    /**
     * Set only by setPageData. getEmbedComponentInfo passes it to DefaultOpenUrlParser, so reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var zcApplication: ZCApplication
    /**
     * Turns true only inside setPageData and is never reset here.
     */
    var isInitialzied = false
        private set

    /**
     * Stays null until some parsed HTML contains an openWindowTask( call. After that the same list
     * object is cleared and refilled on each parseRawHtmlData.
     */
    var onLoadOpenUrls: MutableList<ZCOpenUrl>? = null

    /**
     * Created on first use by checkAndAddImageUrlPairToList for iframe sources that ZCPageUtil
     * sees as file download URLs. Cleared at the start of each parseHtmlData.
     */
    var downloadImageUrls: MutableList<URLPair>? = null

    var zcHtmlView: ZCHtmlView? = null
        internal set
    /**
     * When it is non-blank, parseHtmlData inserts the font-face setup into the head before the
     * viewport meta.
     */
    var fontDownloadUrl: String? = null

    var htmlSnippet: PageSnippet? = null
        set(value) {
            field = value
            // The elvis keeps the earlier stylesheet URL when the new snippet, or its
            // fontIconFileUrl, is null. A snippet without a font icon file therefore does not drop
            // the link.
            fontIconFileUrl = value?.fontIconFileUrl ?: fontIconFileUrl
        }

    /**
     * Used as the link target for anchors with no target when isEmbedInIframe is true; null
     * becomes an empty target.
     */
    var iframeContainerName: String? = null

    var isEmbedInIframe: Boolean = false

    var isHtmlSnippet: Boolean = false

    /**
     * -1 means no height. Only set in snippet mode from a height attribute on the last
     * zc_mobileview element.
     */
    var snippetHeight: Int = -1

    /**
     * Read from the pullToRefresh attribute of the last zc_mobileview element, only for a single
     * snippet. Any value other than "true" (any case) gives false.
     */
    var isPullToRefreshEnabledInParentPage = false

    /**
     * Names of the named iframes in the current document. An anchor whose target is one of these
     * names loads its URL into that inline iframe instead of opening a window.
     */
    val targetNamesList = mutableListOf<String>()

    /**
     * Percentage passed to the web view. parseHtmlData sets it to 100 × densityRatio × 2 by
     * default, so a density ratio of 1.5 gives 300.
     */
    var webViewScale: Int = 100
    var densityRatio: Float = 1f

    /**
     * True when, after all rewriting, at least one element still carries zc_mobileview="inline";
     * this is what triggers the DOM split.
     */
    var hasEmbedComponent = false

    /**
     * The [SparseArray] to keep certain elements which we need to manipulate after
     * we get the styled HTML text
     */
    val buttonElements: SparseArray<Element> = SparseArray()

    /**
     * Keyed by iframe src, anchor href or the zcDivUrl built for a div. Named iframes can store a
     * null value when their src is not a component. getEmbedComponentInfo uses it as a cache, so a
     * null entry is parsed again on the next lookup.
     */
    val componentsUrlMap: HashMap<String, EmbedComponentInfo?> = hashMapOf()

    /**
     * Whether page has any PivotReportElements
     */
    var isPageHasPivotReport: Boolean = false

    /**
     * True when the HTML contains a zc_mobileviewport tag. getComponentBtn then doubles the button
     * font size and enlarges its padding.
     */
    var isViewportEnabled: Boolean = false

    /**
     * True when the page holds nothing visible except one inline component; parseHtmlData works
     * this out in two separate checks.
     */
    var isHtmlHasEmbedComponentOnly: Boolean = false

    /**
     * True when the document holds any audio or video element.
     */
    var isHtmlHasAudioVideo: Boolean = false

    /**
     * Filled by splitHtmlForInlineView in document order. HTML strings alternate with the inline
     * Element objects that split them, which is why the element type is Any.
     */
    val seperatedHtmlObjects: MutableList<Any> = mutableListOf()

    /**
     * Section lists keyed "owner/appLinkName". parseHtmlData never clears it, so lookups made for
     * earlier documents stay available.
     */
    val sectionsCache: HashMap<String, List<ZCSection>> = hashMapOf()

    /**
     * Fallback source for component type and display name when the section lists do not contain
     * the component. It is read here and never filled here.
     */
    val componentDetailsCache: MutableList<ZCComponent> = mutableListOf()

    /**
     * Stylesheet url of the font icons, linked in the head of the HTML
     */
    private var fontIconFileUrl: String = ""

    /**
     * Opaque black by default. getComponentBtn uses only the low 24 bits, so alpha is ignored.
     */
    var appThemeColor = 0xFF000000.toInt()

    /**
     * Written with postValue, so parseHtmlData can finish on a background thread.
     */
    val htmlData = MutableLiveData<String>()

    /**
     * Created lazily. updateHtmlSnippet posts to it once its async block has returned.
     */
    val htmlSnippetRefreshCompletionEvent: MutableLiveData<ViewModelEvent<Boolean>> by lazy {
        MutableLiveData()
    }

    /**
     * Seeds sectionsCache with the current section list. The key comes from the first section's
     * owner and app link name, and an empty list is skipped.
     */
    init {
        ZOHOCreator.currentSectionList?.let {
            if (it.isNotEmpty()) {
                val section = it[0]
                sectionsCache["${section.appOwner}/${section.appLinkName}"] = it
            }
        }
    }

    /**
     * Has to be called before fetchHTMLPage or any parse, since the component lookups and URL
     * parsing read both properties.
     */
    internal fun setPageData(zcApplication: ZCApplication, zcComponent: ZCComponent) {
        this.zcComponent = zcComponent
        this.zcApplication = zcApplication
        isInitialzied = true
    }

    /**
     * Fetch Html Page for given [ZCComponent] details and parse it
     */
    fun fetchHTMLPage(asyncProperties: AsyncProperties) {
        // The page load runs inside executeAsync with the caller's AsyncProperties, on
        // viewModelScope, so it is cancelled with the ViewModel.
        viewModelScope.launch {
            executeAsync(applicationInstance, asyncProperties) {
                loadHtmlPage()
            }
        }
    }

    /**
     * Parse raw HTML from server
     */
    internal suspend fun parseRawHtmlData(rawHtmlData: String) {
        // The list object is kept but emptied, so after this call it holds only the openWindowTask
        // calls of this HTML.
        onLoadOpenUrls?.clear()
        // The print handler rename works on raw text, before the scan and before sanitizing.
        // replaceOnClickValueForPrintPdf later looks for zcMobileHeaderOnClick under the page
        // header.
        val updatedHtmlData = findAndReplacePrintButtonOnclickAttribute(rawHtmlData)
        getOnLoadOpenUrls(updatedHtmlData)?.let {
            onLoadOpenUrls = onLoadOpenUrls ?: mutableListOf()
            onLoadOpenUrls?.addAll(it)
        }

        // HtmlSanitizer is built and started on the main dispatcher. Its result is handled in the
        // listener, which starts its own IO coroutine, not in this call.
        withContext(Dispatchers.Main) {
            val htmlSanitizer = HtmlSanitizer(applicationInstance, object : JsEvaluationListener {
                override fun onJsEvaluationCompleted(result: String?) {
                    viewModelScope.launch(Dispatchers.IO) { parseResultOnDefault(result) }
                }
            })
            htmlSanitizer.sanitizeHtmlData(updatedHtmlData)
        }
    }

    /**
     * Assigning htmlSnippet also updates fontIconFileUrl through the setter, before the snippet's
     * HTML is parsed.
     */
    fun updateHtmlSnippet(htmlSnippet: PageSnippet, asyncProperties: AsyncProperties) {
        this.htmlSnippet = htmlSnippet
        viewModelScope.launch {
            executeAsync(applicationInstance, asyncProperties) {
                parseRawHtmlData(getSnippetHtmlContent(htmlSnippet))
            }
            // Posted once executeAsync returns. The sanitized result is parsed in the separate
            // coroutine that the sanitizer's listener launches.
            htmlSnippetRefreshCompletionEvent.postValue(ViewModelEvent(true))
        }
    }

    /**
     * Resets every per-document field first so repeated parses do not pile up buttons, URLs or
     * flags. sectionsCache and componentDetailsCache survive. Each element is paired with its
     * component info in embedComponentElements and resolved in later passes.
     */
    internal suspend fun parseHtmlData(rawHtmlData: String) {
        buttonElements.clear()
        componentsUrlMap.clear()
        seperatedHtmlObjects.clear()
        downloadImageUrls?.clear()
        targetNamesList.clear()
        isPullToRefreshEnabledInParentPage = false
        webViewScale = 100
        snippetHeight = -1
        isPageHasPivotReport = false
        isViewportEnabled = false
        isHtmlHasEmbedComponentOnly = false
        isHtmlHasAudioVideo = false
        val embedComponentElements = mutableListOf<Pair<Element, EmbedComponentInfo>>()
        // Blank input, or text that starts with "http", is posted unchanged and none of the fields
        // reset above are filled.
        if (rawHtmlData.isNotBlank() && !rawHtmlData.startsWith("http")) {
            // Parsed with an empty base URI. Pretty printing is turned off so the serialized HTML
            // keeps its whitespace and layout.
            val doc: Document = Jsoup.parse(rawHtmlData, "", Parser.htmlParser())
            val outputSettings = Document.OutputSettings()
            outputSettings.prettyPrint(false)
            doc.outputSettings(outputSettings)
            val pivotElementsList = mutableListOf<PivotElementData>()

            // Check and cite viewport values
            var viewPortMeta: Element? = null
            // Every meta viewport is removed, but the first one is kept in viewPortMeta so its
            // content can be copied into the single tag added below.
            val metaElements = doc.select("[name=viewport]")
            for (element in metaElements) {
                if (element.tagName() == "meta") {
                    element.remove()
                    viewPortMeta = viewPortMeta ?: element
                }
            }

            val headElements = doc.select("head")
            // The tag is built even when there is no head. The zc_mobileviewport step may still
            // write its content, but it is only attached when a head exists.
            val viewPortElement = Element(Tag.valueOf("meta"), "")
            // Add a single viewport meta tag to the head
            if (headElements.size > 0) {
                // The font-face setup is added first, then the viewport meta, then the font icon
                // stylesheet, so the head ends with them in that order.
                if (!fontDownloadUrl.isNullOrBlank()) {
                    ZCPageUtil.insertFontFaceConfigurationToHtml(headElements.first()!!, fontDownloadUrl)
                }
                viewPortElement.attr("name", "viewport")
                val viewPortContent = viewPortMeta?.attr("content")
                // Without earlier viewport content the new meta holds only its name until
                // zc_mobileviewport width or height is added.
                if (!viewPortContent.isNullOrBlank()) {
                    viewPortElement.attr("content", viewPortContent)
                }
                headElements[0].appendChild(viewPortElement)

                // fontIconFileUrl starts as an empty string, so no stylesheet link is added until
                // a snippet supplies one.
                if (fontIconFileUrl.isNotBlank()) {
                    val link = Element(Tag.valueOf("link"), "")
                    link.attr("rel", "stylesheet")
                    link.attr("type", "text/css")
                    link.attr("href", fontIconFileUrl)
                    headElements[0].appendChild(link)
                }
            }

            isHtmlHasAudioVideo = doc.selectFirst("audio") != null || doc.selectFirst("video") != null

            var bodyElements = doc.select("body")
            if (bodyElements.size > 0) {
                val element: Element = bodyElements[0]
                // An authored dir attribute is kept. Otherwise the direction comes from
                // ZCBaseUtil, using the current activity or, if there is none, the application.
                if (!element.hasAttr("dir")) {
                    element.attr("dir", ZCBaseUtil.getLayoutDirectionForWebView(ZCBaseUtil.activity ?: applicationInstance))
                }
                // margin:0 is added only when the body has neither style nor class, so authored
                // styling is not overridden.
                if (!bodyElements[0].hasAttr("style") && !bodyElements[0].hasAttr("class")) {
                    bodyElements[0].attr("style", "margin:0;")
                }
            }

            var zcMobileViewPorts = doc.select("zc_mobileviewport")
            // Default scale factor is 2. With densityRatio 2 this gives 400, and a scale attribute
            // of "1.5" below gives 100 × 2 × 1.5 = 300.
            webViewScale = (100f * densityRatio * 2f).toInt()
            if (zcMobileViewPorts.size > 0) {
                // When several zc_mobileviewport tags exist, only the last one is read.
                val zcMobileviewPort = zcMobileViewPorts[zcMobileViewPorts.size - 1]
                isViewportEnabled = true
                if (zcMobileviewPort.hasAttr("scale")) {
                    val scaleValue = zcMobileviewPort.attr("scale")
                    webViewScale = (100f * densityRatio * getWebviewScaleValue(scaleValue)).toInt()
                }
                // Setting width and height parameter
                val width = zcMobileviewPort.attr("width")
                val height = zcMobileviewPort.attr("height")
                // With earlier content "initial-scale=1", width 320 and no height, the content
                // becomes "initial-scale=1,width=320,", keeping the trailing comma.
                if (width.isNotEmpty() || height.isNotEmpty()) {
                    val viewportContent = viewPortElement.attr("content")
                    val stringBuilder = StringBuilder(viewportContent)
                    if (stringBuilder.isNotBlank()) stringBuilder.append(",")
                    if (width.isNotEmpty()) stringBuilder.append("width=$width,")
                    if (height.isNotEmpty()) stringBuilder.append("height=$height,")

                    viewPortElement.attr("content", stringBuilder.toString())
                }
            }

            // bodyElements now holds zc_mobileview tags, not body, and is read only in the snippet
            // branches below.
            bodyElements = doc.select("zc_mobileview")
            if (isSingleSnippet()) {
                if (bodyElements.size > 0) {
                    isPullToRefreshEnabledInParentPage = bodyElements[bodyElements.size - 1].attr("pullToRefresh").toBoolean()
                }
            } else if (isHtmlSnippet) {
                if (bodyElements.size > 0) {
                    val element = bodyElements[bodyElements.size - 1]
                    if (element.hasAttr("height")) {
                        val heightValue = element.attr("height")
                        // A height of "150pt" that parses to 150 becomes 200 before conversion to
                        // pixels. A value that cannot be parsed, or is not positive, keeps
                        // snippetHeight at -1.
                        snippetHeight = convertAttrToPixel(heightValue, snippetHeight)
                    }
                }
            }

            // These lists are taken before any rewriting, so buttons inserted later are not in
            // them.
            val divElements = doc.select("div")
            val iFrameElements = doc.select("iframe")
            val embedUrlElements: Elements = doc.select("a,area")

            // Setting app invite elements deep link correctly
            val invitationElements = doc.select("zc_mobile_invitation")
            for (element in invitationElements) {
                val referrerCode = element.attr("referralCode")
                if (referrerCode.isNotEmpty()) {
                    // The referral code is escaped before it goes inside the double-quoted JS
                    // argument.
                    element.attr("onClick", "ZCAndroid.doAppInviteWithRerrer(\"${escapeForJsString(referrerCode)}\")")
                }
            }

            // This will combine all the Component elements
            divElements.forEach {
                var componentUrl: String
                val paramName: String?
                val componentType = ZCComponentType.UNKNOWN
                // Selecting form and reports which are under div
                when {
                    // A div that is not a zc-component loses zc_mobileview, so the later inline
                    // selection and split ignore it.
                    it.attr("elname") != "zc-component" -> {
                        it.removeAttr("zc_mobileview")
                        return@forEach
                    }
                    // When a div has more than one link-name attribute, formlinkname wins over
                    // viewlinkname, which wins over reportlinkname.
                    it.hasAttr("formlinkname") -> {
                        paramName = "formlinkname"
                        componentUrl = it.attr(paramName)
                    }
                    it.hasAttr("viewlinkname") -> {
                        paramName = "viewlinkname"
                        componentUrl = it.attr(paramName)
                    }
                    it.hasAttr("reportlinkname") -> {
                        paramName = "reportlinkname"
                        componentUrl = it.attr(paramName)
                    }
                    else -> {
                        paramName = null
                        componentUrl = ""
                    }
                }
                if (componentUrl.isNotBlank()) {
                    if (!paramName.isNullOrBlank()) {
                        // Query text in the link name moves into params. formlinkname="Orders?a=1"
                        // with params="b=2" becomes formlinkname="Orders" and params="a=1&b=2";
                        // empty params give "a=1&".
                        val qMarkIndex = componentUrl.indexOf('?')
                        if (qMarkIndex != -1) {
                            val queryParams = it.attr("params")
                            val paramsInLinkName = componentUrl.substring(qMarkIndex + 1)
                            componentUrl = componentUrl.substring(0, qMarkIndex)
                            it.attr("params", "$paramsInLinkName&$queryParams")
                            it.attr(paramName, componentUrl)
                        }
                    }
                    val appOwner = it.attr("sharedby")
                    var applinkName = it.attr("applinkname")
                    val queryParams = it.attr("params")
                    // A missing sharedby or applinkname falls back to the current component's
                    // owner and app.
                    val componentOwner = appOwner.ifEmpty { zcComponent.appOwner }
                    applinkName = applinkName.ifEmpty { zcComponent.appLinkName }
                    val app = getApplicationForEmbedComponent(componentOwner, applinkName, zcComponent.zCApp.currentEnvironment)
                    val queryItemsImmutable = queryParams.split("&".toRegex()).toTypedArray()
                    val htmlParams = ZCPageUtil.getHtmlTagParamsForInlineTags(queryItemsImmutable, false)
                    val embedComponentInfo = EmbedComponentInfo(app, componentOwner, applinkName, componentUrl, queryParams, componentType, htmlParams, null)
                    // A div nested directly in an anchor that points at the same component is
                    // removed, not queued for replacement.
                    if (!removeElementIfParentHasSameComponent(it, embedComponentInfo.appOwnerName, embedComponentInfo.appLinkName, embedComponentInfo.componentLinkName)) {
                        embedComponentElements.add(Pair(it, embedComponentInfo))
                    }
                }
            }
            // This will combine all the iframe elements
            var iframeBtnIndex = 0
            iFrameElements.forEach {
                var isIframeInButton = false
                val iframeName = it.attr("name")
                // A named iframe always becomes an inline target, whatever its src: it is recorded
                // as a target, stored as a button element and marked inline.
                if (iframeName.isNotEmpty()) {
                    isIframeInButton = true
                    targetNamesList.add(iframeName)
                    buttonElements.put(iframeBtnIndex, it)
                    it.attr("zc_mobileview", "inline")
                    it.attr("zc_mobile_id", "$iframeBtnIndex")
                    iframeBtnIndex++
                } else {
                    // Here the name attribute is either missing or empty; an empty one is removed.
                    it.removeAttr("name")
                }

                if (it.hasAttr("src")) {
                    val url = it.attr("src")
                    // A src that is a file download URL is recorded for download and not treated
                    // as a component.
                    if (!checkAndAddImageUrlPairToList(url)) {
                        val compInfo = getEmbedComponentInfo(url)
                        if (isIframeInButton) {
                            // Named iframes record their src even when it is not a component,
                            // which stores a null value in the map.
                            componentsUrlMap[url] = compInfo
                        }
                        if (compInfo != null) {
                            embedComponentElements.add(Pair(it, compInfo))
                        } else if (!isIframeInButton) {
                            // An unnamed iframe that is not a component loses its inline mark, so
                            // it stays inside the surrounding HTML fragment.
                            it.removeAttr("zc_mobileview")
                        }
                    } else if (!isIframeInButton) {
                        it.removeAttr("zc_mobileview")
                    }
                } else if (!isIframeInButton) {
                    it.removeAttr("zc_mobileview")
                }
            }

            // Every a and area element ends with href="javascript:void();". Navigation is handed
            // to a ZCAndroid bridge call in onclick, chosen by the kind of URL and its target.
            embedUrlElements.forEach { embedelement ->
                embedelement.removeAttr("zc_mobileview")
                val url = embedelement.attr("href")
                // Escaped once and reused by every onclick string built below.
                val jsUrl = escapeForJsString(url)
                // tel:, mailto:, geo: and maps: links are matched after trimming leading and
                // trailing control characters and spaces.
                if (isClickToOptionsUrl(url)) {
                    embedelement.attr("href", "javascript:void();")
                    embedelement.attr("onclick", "ZCAndroid.handleClickToOptions(\"$jsUrl\")")
                } else if (isCreatorImageUrl(url)) {
                    embedelement.attr("href", "javascript:void();")
                    // Download the image on click
                    embedelement.attr("onclick", "ZCAndroid.downloadCreatorImage(\"$jsUrl\")")
                } else if (url.lowercase(Locale.ROOT).contains("#script:")) {
                    embedelement.attr("href", "javascript:void();")
                    embedelement.attr("onclick", "ZCAndroid.loadUrl(\"$jsUrl\",\"${WindowType.SAME_WINDOW.ordinal}\",\"\")")
                } else {
                    var target = embedelement.attr("target")
                    var onClickTargetIframe = false
                    val targetValueLowercase = target.lowercase(Locale.ROOT)
                    // The standard target names are kept as window choices. Any other target names
                    // a frame. An empty target inside an iframe-embedded page is sent to
                    // iframeContainerName.
                    if (targetValueLowercase.isEmpty() || targetValueLowercase == "_blank" || targetValueLowercase == "_self" || targetValueLowercase == "_parent" || targetValueLowercase == "_top") {
                        if (targetValueLowercase.isEmpty() && isEmbedInIframe) {
                            onClickTargetIframe = true
                            target = iframeContainerName ?: ""
                        }
                    } else {
                        onClickTargetIframe = true
                    }
                    // The target is an iframe in this document. If the URL is an app component,
                    // its info is mapped and queued so its type gets resolved.
                    if (onClickTargetIframe && targetNamesList.contains(target)) {
                        // Add the information of CTAs opens in inline ifrma zc creator url to list and show the respective component
                        val embedComponentInfo = getEmbedComponentInfo(url)
                        if (embedComponentInfo != null) {
                            componentsUrlMap[url] = embedComponentInfo
                            embedComponentElements.add(Pair(embedelement, embedComponentInfo))
                        }
                        embedelement.attr("onclick", "ZCAndroid.loadComponentInInlineIframe(\"$jsUrl\",\"${escapeForJsString(target)}\")")
                        embedelement.attr("href", "javascript:void();")
                    } else {
                        embedelement.removeAttr("zc_mobileview")
                        // Handle the link through the onclick event in the js
                        embedelement.attr("href", "javascript:void();")
                        // A named target that is not in this document loads with IFRAME and the
                        // target name. Otherwise _top, _self, _parent or no target give
                        // SAME_WINDOW and _blank gives NEW_WINDOW.
                        if (onClickTargetIframe) {
                            embedelement.attr("onclick", "ZCAndroid.loadUrl(\"$jsUrl\",\"${WindowType.IFRAME.ordinal}\", \"${escapeForJsString(target)}\")")
                        } else {
                            embedelement.attr("onclick", "ZCAndroid.loadUrl(\"$jsUrl\",\"${getHrefUrlWindowType(targetValueLowercase).ordinal}\",\"\")")
                        }
                    }
                    // Removed from every anchor that reaches this branch; the chosen window is
                    // already in the onclick call.
                    embedelement.removeAttr("target")
                }
            }

            // Components still of unknown type are grouped by "owner/app", so each app's sections
            // are fetched once. runBlocking holds this thread until all of them are done.
            if (embedComponentElements.size > 0) {
                val appComponentsMap: MutableMap<String, ArrayList<EmbedComponentInfo>> = HashMap(1)
                embedComponentElements.forEach { pair ->
                    val componentInfo = pair.second
                    // Infos whose type was already found in the caches skip the fetch. Div infos
                    // always reach it, since their type starts as UNKNOWN.
                    if (componentInfo.componentType == null || componentInfo.componentType == ZCComponentType.UNKNOWN) {
                        val appKey = "${componentInfo.appOwnerName}/${componentInfo.appLinkName}"
                        (appComponentsMap[appKey] ?: run {
                            val componentInfoList = ArrayList<EmbedComponentInfo>()
                            appComponentsMap[appKey] = componentInfoList
                            componentInfoList
                        }).add(componentInfo)
                    }
                }
                if (appComponentsMap.isNotEmpty()) {
                    runBlocking {
                        appComponentsMap.values.forEach { componentInfoList ->
                            val firstInfo = componentInfoList[0]
                            fetchSectionListAndFindComponentType(firstInfo.appOwnerName, firstInfo.appLinkName, componentInfoList)
                        }
                    }
                }
            }

            // Runs after the types are resolved. Only div and iframe elements are handled; queued
            // anchors are left as rewritten above.
            embedComponentElements.forEach { (element, componentInfo) ->
                when (element.tagName()) {
                    "div" -> {
                        val componentType = componentInfo.componentType
                        // Pivot charts and tables are not turned into buttons. They are collected
                        // and loaded by fetchAndHandlePivotReportURL further down.
                        if (ZCComponentType.PIVOT_CHART != componentType && ZCComponentType.PIVOT_TABLE != componentType) {
                            // A component stays inline only when it is marked inline and its type
                            // is a form, a report or a page.
                            val isInlineView = isInlineViewElement(element) && isSupportedInlineViewType(componentType)
                            var componentTypeUrlConstant = ZCPageUtil.getComponentTypeUrlConstant(componentInfo.componentType)
                            if (componentTypeUrlConstant.isNotBlank()) componentTypeUrlConstant += ":"
                            val applicationLinkName = ZCPageUtil.getAppLinkNameWithEnvironmentPath(componentInfo.appLinkName, zcComponent.zCApp.currentEnvironment)
                            // For owner o, app path a, type constant c, link name Orders and
                            // params p=1, the URL is "/o/a/#c:Orders?p=1". When the constant is
                            // blank the "c:" part is left out.
                            val url = "/${componentInfo.appOwnerName}/${applicationLinkName}/#${componentTypeUrlConstant}${componentInfo.componentLinkName}?${componentInfo.queryParams}"
                            element.attr("zcDivUrl", url)
                            componentsUrlMap[url] = componentInfo
                            val componentHtmlTag = componentInfo.zcHtmlTag
                            if (componentHtmlTag != null) {
                                // The div's inner HTML becomes the component's loading message.
                                componentHtmlTag.loadingMessage = element.html()
                            }
                            // A component that cannot be inline is swapped for a button. The
                            // replaced div stays in buttonElements under the index that the
                            // button's loadComp call passes.
                            if (!isInlineView) {
                                element.removeAttr("zc_mobileview")
                                buttonElements.put(iframeBtnIndex, element)
                                var btnText: String? = element.attr("displayname")
                                // With no displayname attribute, the label comes from the
                                // sections, then the details cache, then the link name.
                                if (btnText.isNullOrBlank()) {
                                    btnText = getComponentDisplayName(componentInfo.appOwnerName, componentInfo.appLinkName, componentInfo.componentLinkName)
                                }
                                element.replaceWith(getComponentBtn(btnText, iframeBtnIndex))
                                iframeBtnIndex++
                            }
                        } else {
                            val appOwner = componentInfo.appOwnerName
                            val appLinkName = componentInfo.appLinkName
                            val componentLinkName = componentInfo.componentLinkName
                            pivotElementsList.add(PivotElementData(element, appOwner, appLinkName, componentLinkName, componentType))
                            element.removeAttr("zc_mobileview")
                        }
                    }
                    "iframe" -> {
                        val componentType = componentInfo.componentType
                        val url = element.attr("src")
                        // Iframes are always mapped by src, replacing any entry made during the
                        // first pass.
                        componentsUrlMap[url] = componentInfo
                        if (ZCComponentType.PIVOT_CHART != componentType && ZCComponentType.PIVOT_TABLE != componentType) {
                            val isInlineView = isInlineViewElement(element) && isSupportedInlineViewType(componentInfo.componentType)
                            // Export or print URLs are never shown inline, even when marked inline
                            // and of a supported type.
                            if (isUnsupportedUrlInInline(url) || !isInlineView) {
                                // An iframe inside an anchor to the same component is removed, not
                                // turned into a button.
                                if (!removeElementIfParentHasSameComponent(element, componentInfo.appOwnerName, componentInfo.appLinkName, componentInfo.componentLinkName)) {
                                    var btnText: String? = element.attr("displayname")
                                    if (btnText.isNullOrBlank()) {
                                        btnText = getComponentDisplayName(componentInfo.appOwnerName, componentInfo.appLinkName, componentInfo.componentLinkName)
                                    }
                                    element.removeAttr("zc_mobileview")
                                    // Every action flag on the component's html tag is switched on
                                    // before the button stands in for the iframe.
                                    resetMobileRelatedParams(componentInfo.zcHtmlTag)
                                    buttonElements.put(iframeBtnIndex, element)
                                    element.replaceWith(getComponentBtn(btnText, iframeBtnIndex))
                                    iframeBtnIndex++
                                }
                            }
                        } else {
                            val appOwner = componentInfo.appOwnerName
                            val appLinkName = componentInfo.appLinkName
                            val componentLinkName = componentInfo.componentLinkName
                            pivotElementsList.add(PivotElementData(element, appOwner, appLinkName, componentLinkName, componentInfo.componentType ?: ZCComponentType.UNKNOWN))
                            // A pivot iframe keeps its inline mark only when it is named.
                            val iframeName = element.attr("name")
                            if (iframeName.isBlank()) {
                                element.removeAttr("zc_mobileview")
                            }
                        }
                    }
                }
            }

            // Replace the print/pdf actions of the page header with the native print handler
            val htmlHeaderElement = doc.getElementById("zc-htmlpage-header")
            // Walks every descendant of the header, not only its direct children.
            htmlHeaderElement?.children()?.let { replaceOnClickValueForPrintPdf(it) }

            // find whether we have ZMLcomponent to run the ZML
            val zmlComponentElements = doc.select("[zc_mobileview=inline]")
            hasEmbedComponent = zmlComponentElements.size > 0

            // checking if html has only ZMLComponent or not
            if (hasEmbedComponent) {
                // With exactly one zc-linkinfo-div, the flag ends true only when exactly one
                // sibling is not a link, style or script element and that sibling is inline. Any
                // further such sibling sets it back to false.
                val container = doc.select("[elName=zc-linkinfo-div]")
                if (container.size == 1) {
                    var hasHiddenElementsOnly = false
                    container[0].siblingElements().forEachIndexed { index, element ->
                        if (element.tagName() != null && !element.tagName().contains("link") && !element.tagName().contains("style") && !element.tagName()
                                .contains("script")
                        ) {
                            // Skipping if siblings has more than one ZMLComponent
                            if (hasHiddenElementsOnly) {
                                isHtmlHasEmbedComponentOnly = false
                                return@forEachIndexed
                            }
                            hasHiddenElementsOnly = true
                            if (element.attr("zc_mobileview").lowercase(Locale.getDefault()) == "inline") {
                                isHtmlHasEmbedComponentOnly = true
                            }
                        }
                    }
                }
            }

            // html should be full design by ZC
            // current page or widget is not a html snippet
            if (!isHtmlHasEmbedComponentOnly && (!isHtmlSnippet || isSingleSnippet())) {
                bodyElements = doc.select("body")
                if (bodyElements.size > 0) {
                    // ownText reads only the body's direct text nodes, so text inside children
                    // does not count.
                    if (TextUtils.isEmpty(bodyElements[0].ownText())) {
                        val childrens = bodyElements[0].children()
                        if (childrens.size == 1 && isInlineViewElement(childrens[0])) {
                            isHtmlHasEmbedComponentOnly = true
                        }
                    }
                }
            }
            // Start Resolving Pivot Reports
            if (pivotElementsList.size > 0) {
                isPageHasPivotReport = true
                // Pivot reports load one after another, each on the IO dispatcher, while this
                // thread waits.
                runBlocking {
                    pivotElementsList.forEach { fetchAndHandlePivotReportURL(it) }
                }
            }
            // Split the DOM around the inline components
            if (hasEmbedComponent) {
                // Without inline components seperatedHtmlObjects stays empty, because it was
                // cleared at the start.
                splitHtmlForInlineView(doc)
            }
            // The whole document is posted even when it was also split.
            htmlData.postValue(doc.toString())
        } else {
            htmlData.postValue(rawHtmlData)
        }
    }

    /**
     * A single snippet of type 101 is wrapped in a full-width iframe marked inline, using the
     * snippet's URL and height. Every other snippet returns its own HTML.
     */
    internal fun getSnippetHtmlContent(snippet: PageSnippet): String = if (isSingleSnippet() && snippet.type == 101) {
        "<iframe zc_MobileView=\"inline\" src=\"${snippet.url}\" width=\"100%\" height=\"${snippet.height}\" frameborder=\"no\"></iframe>"
    } else {
        snippet.htmlContent
    }

    /**
     * Fetch and handle the pivot report url of [data]
     */
    internal suspend fun fetchAndHandlePivotReportURL(data: PivotElementData) = withContext(Dispatchers.IO) { loadPivotReport(data) }

    /**
     * Returns true and removes the element when its parent is an anchor whose href points at the
     * same owner, app and component. If the element had no sibling elements, a button with id -1
     * is first put into the anchor as HTML so it keeps visible content. The href lookup may add an
     * entry to componentsUrlMap.
     */
    private fun removeElementIfParentHasSameComponent(element: Element, appOwnerName: String, appLinkName: String, componentLinkName: String): Boolean {
        if (element.parent() != null && element.parent()!!.tagName() == "a") {
            val hrefValue = element.parent()!!.attr("href")
            val componentInfo = getEmbedComponentInfo(hrefValue)
            componentInfo?.let {
                if (it.appLinkName == appLinkName && it.appOwnerName == appOwnerName && it.componentLinkName == componentLinkName) {
                    if (element.siblingElements().size <= 0) {
                        element.parent()!!.prepend(getComponentBtn(getComponentDisplayName(appOwnerName, appLinkName, componentLinkName), -1).toString())
                    }
                    element.remove()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds one markup string from clones of every style, link and meta element and puts it at
     * the front of each HTML fragment. It then walks the document's top-level nodes, and whatever
     * follows the last inline component becomes the final fragment.
     */
    private fun splitHtmlForInlineView(document: Document) {
        seperatedHtmlObjects.clear()
        // The walk reads copies, so the real document can still be serialized whole to htmlData.
        val bodyNodeList = document.childNodesCopy()
        val headElements = document.select("style")
        val linkHtmlElements = document.select("link")
        linkHtmlElements.let {
            if (it.size > 0) {
                it.forEach { element ->
                    headElements.add(element.clone())
                }
            }
        }
        document.select("meta").let {
            if (it.size > 0) {
                it.forEach { element ->
                    headElements.add(element.clone())
                }
            }
        }
        // Elements.toString joins the outer HTML of all collected elements.
        val head = headElements.toString()
        var resultElement: Element? = null
        for (node in bodyNodeList) {
            resultElement = splitHtmlForInlineView(node, null, resultElement, head)
        }
        // A document type node returns null from the walk, so only element content ends up in
        // fragments.
        if (resultElement != null) {
            resultElement.prepend(head)
            seperatedHtmlObjects.add(resultElement.html())
        }
    }

    /**
     * Builds two trees together. One is a skeleton of empty copies of the current ancestor path,
     * reached through head and crtElement; the other is the fragment being filled, reached through
     * resultElement. At an inline child the fragment is closed and an empty copy of the ancestor
     * path starts the next one. For body holding p, an inline div, then p, the result is a string
     * with the first p, the div Element, then a string with the second p.
     */
    private fun splitHtmlForInlineView(node: Node, head: Element?, resultElement: Element?, headStr: String): Element? {
        var resultElement = resultElement
        // Leaf nodes are cloned into the current fragment. A leaf that is not an element and has
        // no fragment to join returns null.
        if (node.childNodeSize() == 0) {
            if (resultElement == null) { // body empty(no childrens and no textnode)
                if (node !is Element) {
                    return null
                } else {
                    resultElement = node.clone()
                }
            } else {
                resultElement.appendChild(node.clone())
            }
        } else {
            if (node !is Element) {
                if (resultElement == null) {
                    return null
                } else {
                    resultElement.appendChild(node)
                }
            } else {
                // A copy with only tag and attributes, no children, forms this level of the
                // skeleton.
                var crtElement = Element(node.tag(), node.baseUri(), node.attributes())
                var tmpResultElement: Element
                // At the top level the fragment root is a separate clone. Deeper down, the copy
                // joins the skeleton and a clone of it joins the fragment.
                if (head == null) {
                    tmpResultElement = crtElement.clone()
                } else {
                    head.appendChild(crtElement)
                    crtElement = head.childNode(head.childNodeSize() - 1) as Element
                    resultElement!!.appendChild(crtElement.clone())
                    tmpResultElement = resultElement.childNode(resultElement.childNodeSize() - 1) as Element
                }
                val childrenList = node.childNodesCopy()
                for (child in childrenList) {
                    if (child !is Element) {
                        tmpResultElement.appendChild(child)
                    } else {
                        val zcMobileView = child.attr("zc_mobileview").lowercase(Locale.getDefault())
                        if ("inline" == zcMobileView) {
                            // Climbs to the fragment root so the whole partial tree can be written
                            // out.
                            while (tmpResultElement.parent() != null) {
                                tmpResultElement = tmpResultElement.parent()!!
                            }
                            val headElements = tmpResultElement.select("head")
                            if (headElements.size > 0) {
                                headElements.prepend(headStr)
                            } else {
                                tmpResultElement.prepend(headStr)
                            }
                            // html() gives the root's inner HTML, so the root's own tag is not
                            // part of the string.
                            seperatedHtmlObjects.add(tmpResultElement.html())
                            seperatedHtmlObjects.add(child)
                            // Records the sibling index at each skeleton level, then clones the
                            // skeleton root. Following those indices down the clone reaches the
                            // matching empty element where the following siblings go.
                            val siblingPositions = mutableListOf<Int>()
                            while (crtElement.parent() != null) {
                                siblingPositions.add(crtElement.siblingIndex())
                                crtElement = crtElement.parent()!!
                            }
                            tmpResultElement = crtElement.clone()
                            for (startIndex in siblingPositions.indices.reversed()) {
                                crtElement = crtElement.childNode(siblingPositions[startIndex]) as Element
                                tmpResultElement = tmpResultElement.childNode(siblingPositions[startIndex]) as Element
                            }
                        } else {
                            // The recursion returns this level's fragment element, which may now
                            // sit in a new fragment tree after a split.
                            tmpResultElement = splitHtmlForInlineView(child, crtElement, tmpResultElement, headStr)!!
                        }
                    }
                }
                val crtParent = crtElement.parent()
                // Drops this level from the skeleton once its children are done, so the skeleton
                // only ever holds the current ancestor path.
                if (crtParent != null) {//remove the last child as appending to resultEl
                    val child = crtParent.childNode(crtParent.childNodeSize() - 1)
                    child?.remove()
                }
                // Returns the parent in the fragment, so the caller keeps appending at its own
                // level; the top level gets the root.
                resultElement = tmpResultElement.parent() ?: tmpResultElement
            }
        }
        return resultElement
    }

    /**
     * Check the current ZMLComponent is already available on [componentsUrlMap]
     * If not there, create a new [EmbedComponentInfo] object using the url
     *
     * @param [url] url of the component to find
     */
    fun getEmbedComponentInfo(url: String) = componentsUrlMap[url] ?: run {
        if (url.isBlank()) {
            null
        } else {
            val pageUrl = replaceDuplicateSlashesInUrl(url)
            var componentInfo: EmbedComponentInfo? = null

            val openUrlInfo = DefaultOpenUrlParser().parseIfCreatorUrl(pageUrl, WindowType.NEW_WINDOW, zcApplication)
            val componentLinkName = openUrlInfo?.componentLinkName
            if (openUrlInfo != null && !componentLinkName.isNullOrBlank()) {
                val appOwnerName = openUrlInfo.appOwnerName.ifBlank { zcComponent.appOwner }
                val applicationLinkName = openUrlInfo.appLinkName.ifBlank { zcComponent.appLinkName }

                var queryString = openUrlInfo.queryString ?: ""
                var recordState: String? = null
                // For a record summary action the query string is kept as recordState, and the
                // component gets no field parameters.
                if (openUrlInfo.componentAction == OpenUrlUtil.ComponentAction.RECORD_SUMMARY) {
                    recordState = queryString
                    queryString = ""
                }

                // The parser's html tag gets the query string as field values. Without one, a tag
                // is built from the split parameters.
                val htmlTag = openUrlInfo.htmlTag?.apply { fieldValueParams = queryString }
                    ?: ZCPageUtil.getHtmlTagParamsForInlineTags(queryString.split("&".toRegex()).toTypedArray(), false)

                componentInfo = EmbedComponentInfo(
                    getApplicationForEmbedComponent(appOwnerName, applicationLinkName, openUrlInfo.environment),
                    appOwnerName,
                    applicationLinkName,
                    componentLinkName,
                    queryString,
                    getComponentType(appOwnerName, applicationLinkName, componentLinkName),
                    htmlTag,
                    recordState
                )
                componentsUrlMap[url] = componentInfo
            }
            componentInfo
        }
    }

    /**
     * Tries to find the component's [ZCComponentType] which having [componentLinkName]
     * from [sectionsCache] and then on [componentDetailsCache]
     */
    private fun getComponentType(appOwnerName: String?, appLinkName: String?, componentLinkName: String?): ZCComponentType? {
        // Starts as UNKNOWN, which parseHtmlData reads as needing a section fetch. The section
        // lists are searched first. In componentDetailsCache the last matching entry wins.
        var type: ZCComponentType? = ZCComponentType.UNKNOWN
        val applicationLinkName = if (appLinkName.isNullOrBlank()) zcComponent.appLinkName else appLinkName
        val appOwner = if (appOwnerName.isNullOrBlank()) zcComponent.appOwner else appOwnerName
        val sectionsList = sectionsCache["$appOwner/$applicationLinkName"]
        val componentFromSections = getComponentFromSections(sectionsList, componentLinkName)
        if (componentFromSections?.type != null) {
            type = componentFromSections.type
        } else {
            componentDetailsCache.forEach {
                if (it.appOwner == appOwnerName && it.appLinkName == applicationLinkName && it.componentLinkName == componentLinkName) {
                    type = it.type
                }
            }
        }
        return type
    }

    /**
     * Scans for each openWindowTask( call and takes its argument text up to the first ")" after
     * it. For openWindowTask('u','n','p') the URL is "u", the window type comes from "n" and the
     * parameter string is "p". With no match it returns null.
     */
    private fun getOnLoadOpenUrls(str: String): List<ZCOpenUrl>? {
        var foundonLoadOpenUrls: MutableList<ZCOpenUrl>? = null
        var index = 0
        val SEARCH_TEXT = "openWindowTask("
        while (true) {
            var startIndex = str.indexOf(SEARCH_TEXT, index)
            if (startIndex == -1) {
                break
            }
            index = str.indexOf(")", startIndex)
            if (index == -1) {
                break
            }
            startIndex += SEARCH_TEXT.length
            val urlStr = str.substring(startIndex, index)
            val params = urlStr.split(",".toRegex()).toTypedArray()
            var resultIndex = 1
            // Commas inside the quoted URL split it, so pieces are joined back until the first
            // argument ends with a quote.
            while (resultIndex < params.size && !params[0].endsWith("'") && !params[0].endsWith("\"")) {
                params[0] = params[0] + "," + params[resultIndex++]
            }
            // Drops the first and last character of the first argument, which the loop above
            // leaves as the quotes.
            val url = params[0].substring(1, params[0].length - 1)
            var name = if (resultIndex < params.size) params[resultIndex].trim { it <= ' ' } else ""
            if (name.startsWith("'")) name = name.substring(1)
            if (name.endsWith("'")) name = name.substring(0, name.length - 1)
            var paramStr = ""
            if (params.size > 2) {
                paramStr = params[2]
                if (paramStr.startsWith("'")) paramStr = paramStr.substring(1)
                if (paramStr.endsWith("'")) paramStr = paramStr.substring(0, paramStr.length - 1)
            }
            if (foundonLoadOpenUrls == null) {
                foundonLoadOpenUrls = ArrayList()
            }
            foundonLoadOpenUrls.add(ZCOpenUrl(url, JSONParserNew.parseOpenUrlWindowType(name), paramStr))
        }
        return foundonLoadOpenUrls
    }

    private fun isInlineViewElement(element: Element) = element.attr("zc_mobileview").equals("inline", true)

    /**
     * Escapes backslashes, both quote kinds, CR, LF and U+2028/U+2029, so the value stays one
     * literal inside the double-quoted onclick arguments; a"b becomes a\"b.
     */
    private fun escapeForJsString(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\'' -> builder.append("\\'")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\u2028' -> builder.append("\\u2028")
                '\u2029' -> builder.append("\\u2029")
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * Fetch sections list of given [appLinkName] and [appOwnerName]
     * and find component type for given [EmbedComponentInfo]
     */
    internal suspend fun fetchSectionListAndFindComponentType(appOwnerName: String, appLinkName: String, embedComponentsList: List<EmbedComponentInfo>) {
        // The section and type lookup runs on the IO dispatcher, so the runBlocking caller waits
        // without this work running on its own thread.
        withContext(Dispatchers.IO) {
            loadSectionsAndComponentTypes(appOwnerName, appLinkName, embedComponentsList)
        }
    }

    /**
     * Searches visible and hidden components of each section and returns the first one with this
     * link name and a non-null type, or null when there is none.
     */
    internal fun getComponentFromSections(sectionsList: List<ZCSection>?, componentLinkName: String?): ZCComponent? {
        sectionsList?.forEach { section ->
            val components = ArrayList(section.getComponents())
            components.addAll(section.getHiddenComponents())
            components.forEach {
                if (it.componentLinkName == componentLinkName && it.type != null) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * A blank link name gives an empty string. The name is taken from the sections, then
     * componentDetailsCache, then derived from the link name.
     */
    fun getComponentDisplayName(appOwner: String, applinkName: String, componentLinkName: String?): String {
        if (componentLinkName.isNullOrBlank()) return ""

        val applicationLinkName = applinkName.ifEmpty { zcComponent.appLinkName }
        val ownerName = appOwner.ifEmpty { zcComponent.appOwner }

        val sectionsList = sectionsCache["$ownerName/$applicationLinkName"]
        val componentFromSections = getComponentFromSections(sectionsList, componentLinkName)?.componentName
        componentFromSections?.let {
            return it
        }

        componentDetailsCache.forEach {
            if (it.appOwner == ownerName && it.appLinkName == applicationLinkName && it.componentLinkName == componentLinkName) {
                return it.componentName
            }
        }
        return ZCPageUtil.getDisplayNameFromLinkName(componentLinkName)
    }

    /**
     * Returns Application details of an embed component
     */
    private fun getApplicationForEmbedComponent(appOwnerName: String, applicationLinkName: String, environment: ZCEnvironment) =
        ZCPageUtil.getApplicationForEmbedComponent(zcComponent, appOwnerName, applicationLinkName, environment)

    /**
     * Values ending in pt are scaled by 4/3 before the dp-to-pixel conversion, so a parsed 150
     * becomes 200. Parse failure gives -1, which keeps originalValue.
     */
    private fun convertAttrToPixel(sourceValue: String, originalValue: Int): Int {
        var heightFloatValue = if (sourceValue.endsWith("pt")) {
            ZMLUtil.stringToFloat(sourceValue, -1F) * 1.3333333F
        } else {
            ZMLUtil.stringToFloat(sourceValue, -1F)
        }
        return if (heightFloatValue > 0) ZMLUtil.dpToPx(heightFloatValue) else originalValue
    }

    private fun replaceDuplicateSlashesInUrl(resultValue: String): String = resultValue.replace("(?<!(http:|https:))[//]+".toRegex(), "/")

    /**
     * Blank URLs count as supported. Any URL containing a PDF, print, XLS or CSV path segment is
     * kept out of inline display.
     */
    fun isUnsupportedUrlInInline(url: String): Boolean {
        if (url.isBlank()) {
            return false
        }
        val urlLowercase = url.lowercase(Locale.getDefault())
        return urlLowercase.contains("/record-pdf") || urlLowercase.contains("/record-print") || urlLowercase.contains("/pdf/") ||
                urlLowercase.contains("/print/") || urlLowercase.contains("/xls/") || urlLowercase.contains("/csv/")
    }

    /**
     * Strips everything but digits and dots, then clamps to 1..4: "0.5x" gives 1 and "6" gives 4.
     * A string left empty or with two dots throws and gives 2.
     */
    private fun getWebviewScaleValue(valueToConvert: String): Float {
        return try {
            val result = "[^\\d.]".toRegex().replace(valueToConvert, "").toFloat()
            when {
                result < 1.0f -> 1f
                result > 4.0f -> 4f
                else -> result
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            2f
        }
    }

    private fun isSupportedInlineViewType(componentType: ZCComponentType?) = componentType != null &&
            (componentType === ZCComponentType.FORM || ZCComponent.isReportComponent(componentType) || ZCComponent.isPageComponent(componentType))

    /**
     * Builds a div holding one button whose onclick calls ZCAndroid.loadComp(btnId). The label is
     * HTML-escaped, so a null name gives an empty label.
     */
    private fun getComponentBtn(btnName: String?, btnId: Int): Element {
        val element = Element(Tag.valueOf("div"), "")
        // Formats the low 24 bits as six hex digits with no "#", so the "#" is always added below.
        var themeColor = String.format("%06x", (appThemeColor and 0xffffff))

        if (!themeColor.startsWith("#")) {
            themeColor = "#$themeColor"
        }

        val fontColor: String
        // The theme colour 1f2024 gets a light grey background with dark text. Any other colour,
        // including the default black, gets near-white text.
        if (themeColor.isEmpty() || themeColor.contains("1f2024")) {
            fontColor = "#111111"
            themeColor = "#f6f6f6"
        } else {
            fontColor = "#f9f9f9"
        }

        // Despite its name, this value becomes the button's font size.
        val buttonHeight = if (isViewportEnabled) "28px" else "14px"
        var buttonStyle = "background-color:$themeColor" +
                "; margin:5px;margin-left:15px; border-radius: 5px; " + "border-width:0px; outline: none; width:auto; " +
                if (isViewportEnabled) "padding:15px;" else "padding:10px;"
        buttonStyle += ";font-size:$buttonHeight"
        buttonStyle += ";color:$fontColor;"

        element.html(
                "<button style=\"" + buttonStyle + "\" size=\"50\" id=\"btn\"" +
                        " onclick=\"ZCAndroid.loadComp(" + btnId + ")\"" + " >" + Entities.escape(btnName ?: "") +
                        "</button>"
        )
        return element
    }

    /**
     * If given [url] has file download url then add a [URLPair]
     * object into the list
     *
     * @param [url] url to check
     *
     */
    private fun checkAndAddImageUrlPairToList(url: String) = ZCPageUtil.getCreatorFileDownloadUrlPair(url, zcComponent.zCApp)?.let {
        if (downloadImageUrls == null) {
            downloadImageUrls = mutableListOf()
        }
        downloadImageUrls?.add(it)
    } != null

    /**
     * Same check as checkAndAddImageUrlPairToList, but nothing is recorded.
     */
    private fun isCreatorImageUrl(url: String) = ZCPageUtil.getCreatorFileDownloadUrlPair(url, zcComponent.zCApp) != null

    /**
     * Does nothing for a null tag.
     */
    private fun resetMobileRelatedParams(componentHtmlTag: ZCHtmlTag?) {
        if (componentHtmlTag == null) return

        // Allow all actions for the component
        componentHtmlTag.isRecordExportAllowed = true
        componentHtmlTag.isAddRecordAllowed = true
        componentHtmlTag.isBulkEditAllowed = true
        componentHtmlTag.isBulkDuplicateAllowed = true
        componentHtmlTag.isBulkDeleteAllowed = true
        componentHtmlTag.isHeaderMenuAllowed = true
        componentHtmlTag.isAutoFilterAllowed = true
        componentHtmlTag.isSearchAllowed = true
        componentHtmlTag.isGroupByAllowed = true
        componentHtmlTag.isCustomFilterAllowed = true
        componentHtmlTag.isSortAllowed = true
        componentHtmlTag.isFooterMenuAllowed = true
        componentHtmlTag.isShowRecordsCount = true
    }

    /**
     * A null href is never a click-to-options URL.
     */
    private fun isClickToOptionsUrl(hrefUrl: String?): Boolean {
        hrefUrl?.let {
            val trimmedUrl = it.trim { char -> char <= ' ' }
            return trimmedUrl.startsWith("tel:") || trimmedUrl.startsWith("mailto:") || trimmedUrl.startsWith("geo:") || trimmedUrl.startsWith("maps:")
        }
        return false
    }

    /**
     * Takes the lowercased target. An empty or null target opens in the same window; any unlisted
     * name opens a new window.
     */
    private fun getHrefUrlWindowType(target: String?): WindowType {
        if (!target.isNullOrEmpty()) {
            return if (target == "_top" || target == "_self" || target == "_parent") WindowType.SAME_WINDOW else WindowType.NEW_WINDOW
        }
        return WindowType.SAME_WINDOW
    }

    /**
     * zcMobileHeaderOnClick is preferred over onclick. A value starting with the page print
     * function keeps its arguments but is sent to the native handler, so
     * "ZCView.htmlprint_pdfView(1)" becomes "ZCAndroid.doHtmlContentPrint(1)". The element's class
     * is swapped for a fixed inline style, and every child level is handled recursively.
     */
    private fun replaceOnClickValueForPrintPdf(elements: Elements) {
        elements.forEach { element ->
            var myOnClick: String? = null
            if (element.hasAttr("zcMobileHeaderOnClick")) {
                myOnClick = element.attr("zcMobileHeaderOnClick")
            } else if (element.hasAttr("onclick")) {
                myOnClick = element.attr("onclick")
            }
            if (myOnClick?.startsWith("ZCView.htmlprint_pdfView") == true) {
                // onclick method of printpdf component
                val onClickMethod = "ZCAndroid.doHtmlContentPrint"
                myOnClick = myOnClick.replace("ZCView.htmlprint_pdfView", onClickMethod)
                element.removeAttr("zcMobileHeaderOnClick")
                element.attr("onclick", myOnClick)
                element.removeAttr("class")
                val CSS_STYLE = ("color:#333!important;font-size:12px;font-weight:normal;background-color:#f2f2f2;" +
                        "background-image:url(/creator/live/images/bg_action_menu_t4c4.png);" +
                        "border-top:1px solid #a2a2a2;border-left:1px solid #a2a2a2;border-bottom:1px solid #a2a2a2;border-right:1px solid #a2a2a2;" +
                        "padding:3px 11px;vertical-align:middle;white-space:nowrap;margin-right:3px;text-shadow:0 1px 0 #fff;" +
                        "box-shadow:0 1px 0 rgba(255,255,255,0.5);border-radius:3px;cursor:default;")
                element.attr("style", CSS_STYLE)
            }
            val childrens = element.children()
            if (childrens.size > 0) {
                replaceOnClickValueForPrintPdf(childrens)
            }
        }
    }

    /**
     * True only for snippet mode when the current snippet reports itself as single.
     */
    fun isSingleSnippet(): Boolean = isHtmlSnippet && htmlSnippet?.isSingleSnippet == true

    /**
     * Only a lowercase onclick, with at most one whitespace character on each side of "=", is
     * renamed. For example onclick = "ZCView.htmlprint_pdfView(…)" becomes
     * zcMobileHeaderOnClick="ZCView.htmlprint_pdfView(…)".
     */
    private fun findAndReplacePrintButtonOnclickAttribute(htmlString: String): String {
        var htmlString = htmlString
        if (htmlString.contains("ZCView.htmlprint_pdfView")) {
            val regex = "onclick[\\s]?=[\\s]?\"ZCView.htmlprint_pdfView"
            val REPLACE = "zcMobileHeaderOnClick=\"ZCView.htmlprint_pdfView"
            htmlString = htmlString.replace(regex.toRegex(), REPLACE)
        }
        return htmlString
    }

}
