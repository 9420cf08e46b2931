/*
 * Shows a page built from HTML in Android web views, either as one main web view or, when the page
 * embeds platform components, as a vertical list of native containers and inline web views.
 * onCreateView sets up the view model once, registers observers, and buildHtmlPage renders each
 * HTML string delivered through htmlData. Page scripts call back through JavaScriptInterface,
 * which mostly hops to the UI thread to open URLs, fill named iframe targets, download files,
 * print or share. Named iframe containers are tagged with their target name so later loads can
 * find them with findViewWithTag. Load completion is reported through onHtmlPageLoaded, either
 * from the main web view's onPageFinished or from polling the inline views.
 */
package com.zoho.creator.ui.page

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ComponentCustomProperties
import com.zoho.creator.ui.base.DownloadManagerDelegate
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.page.interfaces.HtmlSnippetPullToRefreshActionHelper
import com.zoho.creator.ui.page.model.EmbedComponentDataHolder
import com.zoho.creator.ui.page.model.EmbedComponentInfo
import com.zoho.creator.ui.page.model.IframeContainerData
import com.zoho.creator.ui.page.viewmodel.HTMLPageViewModel
import com.zoho.creator.ui.page.viewmodel.PageViewModelFactory
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.util.CustomNestedScrollView
import com.zoho.creator.zml.android.util.CustomWebChromeClient
import com.zoho.creator.zml.android.util.CustomWebView
import com.zoho.creator.zml.android.util.PrintCallback
import com.zoho.creator.zml.android.util.ZMLUtil

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

class HTMLPageFragment : PageBaseFragment<ComponentCustomProperties>(), CustomWebChromeClient.MultiWindowHelper {
   /**
    * Root inflated in onCreateView; whether it is initialized tells destroyWebViewsInternal if any
    * views exist yet.
    */
   private lateinit var fragmentView: View
   /**
    * Parent passed to onCreateView. Its height mode decides the wrap-content handling, and for a
    * non-snippet page it is where getIframeContainerName looks for the iframe tag.
    */
   private var fragmentContainerView: ViewGroup? = null
   /**
    * Screen density read in onCreateView; a recorded iframe height in px is divided by it when
    * writing generated iframe HTML.
    */
   private var scale = 1.0f
   private lateinit var mWebView: CustomWebView
   private lateinit var inlineViewContainer: LinearLayout
   private lateinit var scrollView: CustomNestedScrollView
   /**
    * Set when a print or PDF job hid the page header through JavaScript, so onResume knows to show
    * it again.
    */
   private var isPrintOrPDFActionPerformed = false
   private lateinit var progressBarLayout: View

   internal lateinit var viewModel: HTMLPageViewModel
   /**
    * Width and height in px of each named iframe target, keyed by the iframe's name attribute.
    * Filled while building inline views and read when a component or URL is later loaded into that
    * target.
    */
   private val iframeTargetInfoHashMap by lazy {
      hashMapOf<String, IframeTargetInfo>()
   }
   /**
    * Set only by the companion factories before the fragment is attached; a non-null value marks
    * this fragment as an HTML snippet.
    */
   private var pageSnippet: PageSnippet? = null
   private var openUrlInterceptor: PageOpenUrlInterceptor? = null
   /**
    * Supplied by the hosting page; when it allows refreshing this snippet, pull-to-refresh is
    * enabled only while the content is at its top.
    */
   var pullToRefreshActionHelper: HtmlSnippetPullToRefreshActionHelper? = null

   /**
    * Each new HTML string from the view model rebuilds the whole page view.
    */
   private val htmlObserver = Observer<String> {
      buildHtmlPage(it)
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Static call: it turns off remote debugging of web content for every WebView in the
      // process, not only this fragment's.
      WebView.setWebContentsDebuggingEnabled(false)
      val creatorApplication = mActivity.application
      // The view model must exist before the interceptor below and before onCreateView, which
      // reads it immediately.
      viewModel = PageViewModelFactory(creatorApplication).create(HTMLPageViewModel::class.java)
      // getOpenUrlInterceptor returns this with a non-null assertion, so it must not be called
      // before onCreate.
      openUrlInterceptor = PageOpenUrlInterceptor(mActivity, this, viewModel)
   }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      fragmentView = inflater.inflate(R.layout.layout_htmlpage_fragment, container, false)
      fragmentContainerView = container
      mWebView = fragmentView.findViewById(R.id.webview)
      scrollView = fragmentView.findViewById(R.id.inline_scrollview)
      inlineViewContainer = fragmentView.findViewById(R.id.inline_linearlayout)
      progressBarLayout = fragmentView.findViewById(R.id.relativelayout_progressbar)

      scrollView.isNeedToAvoidHorizontalScroll = true
      if (ZCTheme.sectionListingType == 100) {
         mWebView.overScrollMode = View.OVER_SCROLL_NEVER
      }
      // For example, a density of 2.0 gives densityRatio 0.5 below and halves iframe heights in px
      // when they are written into generated iframe HTML.
      scale = mActivity.resources.displayMetrics.density
      // Setup runs only for a fresh view model; a view model that already holds page data keeps it
      // and goes straight to rendering.
      if (!viewModel.isInitialzied) {
         // An explicitly passed component wins over the globally current one. With neither, or
         // with no app on it, the bare layout is returned and nothing loads.
         val currentComponent = componentToLoad ?: ZOHOCreator.currentComponent
         val creatorApp = currentComponent?.zcApp
         if (currentComponent != null && creatorApp != null) {
            viewModel.setPageData(creatorApp, currentComponent)
            // The snippet must already be stored at this point, which is why the companion
            // factories set it before the fragment is added.
            viewModel.isHtmlSnippet = pageSnippet != null
            viewModel.densityRatio = scale / 4
            viewModel.htmlSnippet = pageSnippet
            viewModel.isEmbedInIframe = isEmbedInIframe()
            // Read from the tag that getEmbedViewContainer puts on an iframe container, so a page
            // embedded inside a named iframe of another HTML page learns that target's name.
            viewModel.iframeContainerName =  getIframeContainerName()
            viewModel.appThemeColor = ZCBaseUtil.getThemeColor(mActivity)
            // The font URL is fetched once, in a coroutine tied to the fragment's lifecycle,
            // without blocking the rest of the setup.
            if(viewModel.fontDownloadUrl.isNullOrEmpty()) {
               lifecycleScope.launch {
                  viewModel.fontDownloadUrl = TypefaceManager.INSTANCE.getFontStyleDownloadUrl(mActivity, ZCCustomTextStyle.NORMAL)
               }
            }
         } else {
            return fragmentView
         }
      }
      // A container that wraps its content has no height to fill. Snippets make the root, web view
      // and scroll view wrap their content, while embedded pages get a height chosen by
      // ZCPageUtil.
      if (fragmentContainerView?.layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
         if (viewModel.isHtmlSnippet && (fragmentContainerView?.layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
            fragmentView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mWebView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            scrollView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
         } else {
            ZCPageUtil.configureEmbedPageFragmentContainerHeightIfUnavailable(mActivity, fragmentView, fragmentContainerView)
         }
      }

      // Rechecked instead of being folded into the branch above, so observers are registered and
      // content is loaded only when the view model reports itself initialized. Cached HTML is
      // rendered at once; otherwise a fetch with the loading UI starts.
      if (viewModel.isInitialzied) {
         registerObservers()
         val htmlData = viewModel.htmlData.value
         if (htmlData != null) {
            buildHtmlPage(htmlData)
         } else {
            fetchHtmlPage(true)
         }
      }
      return fragmentView
   }

   override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
      return openUrlInterceptor!!
   }

   override fun requestParentToDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
      // do nothing.
   }

   override fun onCloseWindow(window: WebView) {
      // do nothing.
   }

   private fun registerObservers() {
      // Observers here use viewLifecycleOwner, so they are removed when the view is destroyed and
      // can be registered again when it is recreated.
      ZCBaseUtilKt.initViewModel(mActivity, viewModel, fragmentView, null, viewLifecycleOwner)
      viewModel.htmlData.observe(viewLifecycleOwner, htmlObserver)
      val otherAppFetchEvent = viewModel.otherAppSectionFetchEvent
      // Each event carries a value and an optional section list; only a non-null list updates the
      // component used for open-URL actions into other apps.
      otherAppFetchEvent.observerEvent(viewLifecycleOwner) {
         val sectionList = it.second
         if (sectionList != null) {
            ZCBaseUtil.setCurrentComponentForOpenUrlOtherApps(sectionList, mActivity, it.first)
         }
      }
      val htmlSnippetRefreshStatusEvent = viewModel.htmlSnippetRefreshCompletionEvent
      // Tells the hosting page's refresh indicator to stop once a snippet refresh completes.
      htmlSnippetRefreshStatusEvent.observerEvent(viewLifecycleOwner) {
         pullToRefreshActionHelper?.onPullToRefreshActionCompleted()
      }
   }

   private fun fetchHtmlPage(showProgress: Boolean) {
      // Loading, network-error and retry settings for the fetch; retryFun repeats the fetch with
      // these same properties.
      val asyncProperties = viewModel.asyncProperties {
         progressbarId = R.id.relativelayout_progressbar
         networkErrorId = R.id.networkerrorlayout
         loaderType = 998
         actionID = 2
         dismissLoading = false
         retryFun = { viewModel.fetchHTMLPage(this) }
      }
      // refreshPage passes false, so only the first load customizes the loading UI for the
      // component.
      if (showProgress) {
         ZCComponentUtil.customizeLoadingUIForComponent(fragmentView, viewModel.zcComponent, asyncProperties)
      }
      viewModel.fetchHTMLPage(asyncProperties)
   }

   fun refreshSingleSnippet(singleHtmlSnippet: PageSnippet, showProgress: Boolean) {
      // Only the progress bar is configured here, and showProgress is passed on as dismissLoading.
      val asyncProperties = viewModel.asyncProperties {
         progressbarId = R.id.relativelayout_progressbar
         dismissLoading = showProgress
      }
      viewModel.updateHtmlSnippet(singleHtmlSnippet, asyncProperties)
   }

   private fun buildHtmlPage(htmlData: String) {
      // Image files listed by the view model are downloaded again on every rebuild.
      viewModel.downloadImageUrls?.forEach {
         ZCBaseUtilKt.downloadCreatorFile(mActivity, it, true)
      }

      // For a standalone single snippet, resetEmbedViewIndex is called before
      // getEmbedViewContainer creates containers again.
      if (viewModel.isSingleSnippet() && !isEmbedPage) {
         resetEmbedViewIndex()
      }

      // Clears the previous render, both any minimum height left on the root and all inline views.
      fragmentView.minimumHeight = 0
      inlineViewContainer.removeAllViews()

      // Without embedded components the whole HTML goes into the main web view; with them, the
      // page is rebuilt from the view model's separated pieces.
      if (!viewModel.hasEmbedComponent) {
         // A wrap-content root or a pivot report shows the web view right away instead of waiting
         // for onPageFinished to hide the progress bar.
         if (fragmentView.layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT || viewModel.isPageHasPivotReport) {
            progressBarLayout.visibility = View.GONE
            mWebView.visibility = View.VISIBLE
         }
         applyWebViewSettings(mWebView)
         // The live URL is the base, so relative links resolve against it and scripts run with
         // that origin.
         mWebView.loadDataWithBaseURL(ZCPageUtil.getCreatorLiveUrl(), htmlData, "text/html", "UTF-8", "")
      } else {
         progressBarLayout.visibility = View.GONE
         scrollView.visibility = View.VISIBLE
         mWebView.visibility = View.GONE
         // Each piece is either a parsed HTML node, treated as a div or iframe element and turned
         // into a native container, or a string of plain HTML shown in its own inline web view, in
         // document order.
         val objectList = viewModel.seperatedHtmlObjects
         for (element in objectList) {
            if (element is Node) {
               val inlineView = getInlineView(element as Element)
               if (inlineView != null) {
                  inlineViewContainer.addView(inlineView)
               }
            } else {
               addInlineWebView(element as String, inlineViewContainer, false)
            }
         }
         // Inline web views do not call onHtmlPageLoaded themselves, so completion is found by
         // polling.
         waitAndCheckWebviewAndComponentStateAndUpdateUiState()
      }
      // Runs after every rebuild because the scroll listener must be attached to whichever view
      // now shows the content.
      configurePullToRefrehAction()
   }

   private fun configurePullToRefrehAction() {
      val singleSnippet = viewModel.htmlSnippet
      val helper = pullToRefreshActionHelper
      // Does nothing unless this is a snippet, a helper is set, and the helper allows refreshing
      // that snippet.
      if(singleSnippet != null && helper != null && helper.isHtmlSnippetRefreshAllowed(singleSnippet)) {
         if (viewModel.isPullToRefreshEnabledInParentPage == true) {
            helper.setPullToRefreshEnabled(true)
            if(viewModel.hasEmbedComponent) {
               // In the embedded layout, scrollView scrolls: refresh is allowed only when it
               // cannot scroll further up, that is, when it is at the top.
               scrollView.onScrollListener = object : CustomNestedScrollView.OnScrollListener {
                  override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                     helper.setPullToRefreshEnabled(!scrollView.canScrollVertically(-1))
                  }
               }
            } else {
               // In the single web view layout, refresh is allowed only while scrollY is 0.
               mWebView.scrollListener = object : CustomWebView.WebViewScrollListener {
                  override fun onScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
                     helper.setPullToRefreshEnabled(scrollY == 0)
                  }
               }
            }
         } else {
            // The parent page has refresh turned off, so refresh is disabled and both listeners
            // are dropped so scrolling cannot turn it back on.
            helper.setPullToRefreshEnabled(false)
            mWebView.scrollListener = null
            scrollView.onScrollListener = null
         }
      }
   }

   override fun executePendingOpenUrlAction() {
      // URLs queued for page load are opened together as one batch in a new window with request
      // code 27, which onActivityResult handles; child pages then run theirs.
      val onLoadOpenUrls = viewModel.onLoadOpenUrls
      if (onLoadOpenUrls != null && onLoadOpenUrls.size > 0) {
         ZCBaseUtil.openUrl("", mActivity, this, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 27, onLoadOpenUrls)
      }
      executePendingOpenUrlsInChildPages()
   }

   internal fun getTargetNamesList(): List<String>? {
      // viewModel is lateinit; before onCreate this returns null instead of throwing.
      return if (::viewModel.isInitialized) viewModel.targetNamesList else null
   }

   fun findIframeAndLoadComponent(urlString: String, targetName: String?, isLoadUrlAction: Boolean): Boolean {
      // Returns true only when a root page exists and it has a container for targetName, which
      // must be non-null. For a load-URL action, a URL absent from componentsUrlMap is resolved
      // through getEmbedComponentInfo.
      val rootFragment = getRootPage(this) ?: return false
      var componentInfo = viewModel.componentsUrlMap[urlString]
      if (isLoadUrlAction && !viewModel.componentsUrlMap.containsKey(urlString)) {
         componentInfo = viewModel.getEmbedComponentInfo(urlString)
      }
      // The root page is asked for the container, with itself passed as the starting point, rather
      // than this page.
      val iframeContainer = rootFragment.getTargetIframeContainer(rootFragment, targetName!!)
      if (iframeContainer != null) {
         iframeContainer.loadComponentIntoIframe(urlString, targetName, componentInfo)
         return true
      }
      return false
   }

   fun doHtmlContentPrint(actionType: String, printCallback: PrintCallback?) {
      // With embedded components the main web view is hidden and holds no content, so a separate
      // WebView is built, loaded with the full HTML, and printed once onPageFinished fires.
      if (viewModel.hasEmbedComponent) {
         // Posted to the main looper because a WebView must be created on the UI thread, and this
         // can be reached from the JavaScript interface thread.
         val handler = Handler(Looper.getMainLooper())
         handler.post {
            val webView = WebView(mActivity)
            applyWebViewSettings(webView)
            webView.webViewClient = object : WebViewClient() {
               override fun onPageFinished(view: WebView, url: String?) {
                  super.onPageFinished(view, url)
                  performPrintOrPDF(actionType, view, printCallback)
               }
            }
            webView.loadDataWithBaseURL(ZCPageUtil.getCreatorLiveUrl(), viewModel.htmlData.value ?: "", "text/html", "UTF-8", "")
         }
      } else {
         performPrintOrPDF(actionType, mWebView, printCallback)
      }
   }

   fun performPrintOrPDF(actionType: String, webView: WebView?, printCallback: PrintCallback?) {
      // actionType is matched case-insensitively; any value other than print or pdf does nothing.
      // Both paths hide the element with id zc-htmlpage-header before handing the web view to
      // PrintOrPDFHelper, and set the flag that makes onResume show it again.
      if (actionType.equals("print", true)) {
         // evaluateJavascript exists only from KitKat, so older versions get an alert instead.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
               isPrintOrPDFActionPerformed = true
               // The helper is created in the script's result callback so the header is already
               // hidden when printing starts; webView must be non-null.
               webView!!.evaluateJavascript("document.getElementById(\"zc-htmlpage-header\").style.display = \"none\"") {
                  val printOrPDFHelper = PrintOrPDFHelper(mActivity, webView)
                  printOrPDFHelper.setPrintCallback(printCallback)
                  // false selects printing; the pdf branch passes true for the same helper.
                  printOrPDFHelper.doPrint(false)
               }
            }
         } else {
            ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.permissions_errormessage_printnotsupported),
               "")
         }
      } else if (actionType.equals("pdf", true)) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
               isPrintOrPDFActionPerformed = true
               webView!!.evaluateJavascript("document.getElementById(\"zc-htmlpage-header\").style.display = \"none\"") {
                  val printOrPDFHelper = PrintOrPDFHelper(mActivity, webView)
                  printOrPDFHelper.setPrintCallback(printCallback)
                  printOrPDFHelper.doPrint(true)
               }
            }
         } else {
            ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.permissions_errormessage_pdfnotsupported),
               "")
         }
      }
   }

   override fun interceptBackPressed(): Boolean {
      // Back presses are offered to child fragments; the result tells the caller whether one
      // consumed it.
      return super.dispatchOnBackPressedToChilds()
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      // A detached fragment, or a view model without a component, closes the activity instead of
      // handling the result.
      if (activity == null || !viewModel.isComponentAvailable()) {
         mActivity.finish()
         return
      }

      // Handlers are tried in order and the first that consumes the result ends processing: the
      // container, then page script actions, then super and this fragment's own codes.
      val fragmentContainer = fragmentContainer
      if (fragmentContainer != null && fragmentContainer.interceptOnActivityResult(requestCode, resultCode, data)) {
         return
      }

      if (ZCPageUtil.handleScriptActionsInPage(mActivity, this, requestCode, resultCode, data, viewModel.zcComponent)) {
         return
      }
      super.onActivityResult(requestCode, resultCode, data)

      // Both branches make this page the global current component and html view again; a script
      // refresh then refetches the page.
      if (isScriptRefreshActionPerformed(data)) {
         ZOHOCreator.currentComponent = viewModel.zcComponent
         ZOHOCreator.currentHtmlView = viewModel.zcHtmlView
         refreshPage()
      } else if (requestCode == 27 || requestCode == 2701) {
         ZOHOCreator.currentComponent = viewModel.zcComponent
         ZOHOCreator.currentHtmlView = viewModel.zcHtmlView
         if (data != null && data.hasExtra("PRINT_OPEN_URL")) {
            ZCBaseUtil.openUrl(data.getStringExtra("PRINT_OPEN_URL"), mActivity,
               this, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 27, null)
         }
      }
   }

   override fun onResume() {
      super.onResume()
      // The header is shown again only for the main web view; with embedded components printing
      // used a separate WebView, so nothing on screen was hidden. The flag is cleared in every
      // case.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isPrintOrPDFActionPerformed) {
         if (!viewModel.hasEmbedComponent) {
            isPrintOrPDFActionPerformed = false
            mWebView.evaluateJavascript("document.getElementById(\"zc-htmlpage-header\").style.display = \"\"",null)
         }
      }
      isPrintOrPDFActionPerformed = false
   }

   override fun onPause() {
      // Compared with true because isHtmlHasAudioVideo may be null; media is paused before the
      // base onPause runs.
      if(viewModel.isHtmlHasAudioVideo == true) {
         pauseMediaInWebViews()
      }
      super.onPause()
   }

   override fun getFragmentView(): View {
      return fragmentView
   }

   fun setOpenUrlListInComp(list: List<ZCOpenUrl>?) {
      // Adds open URL entries to the view model's component; the list may be null.
      viewModel.zcComponent.addOpenUrlList(list)
   }

   fun refreshPage() {
      // Refetches without customizing the loading UI.
      fetchHtmlPage(false)
   }

   /**
    * Exposed to page scripts under the name ZCAndroid. Methods annotated with JavascriptInterface
    * are called on a WebView background thread, so most of them post their work to the UI thread
    * with runOnUiThread. mContext is not kept.
    */
   inner class JavaScriptInterface(mContext: Context) {

      @JavascriptInterface
      @Throws(ZCException::class)
      fun loadComp(compID: Int) {
         // compID indexes the view model's button elements. A div carries its target in zcDivUrl
         // and an iframe in src; any other or absent element leaves no URL, and nothing happens.
         val buttonElement = viewModel.buttonElements[compID]
         var urlString: String? = null
         when (buttonElement?.nodeName()) {
            "div" -> urlString = buttonElement.attr("zcDivUrl")
            "iframe" -> urlString = buttonElement.attr("src")
         }
         // Known component URLs must pass the permission check, which shows an alert on failure;
         // other URLs open without a check.
         if (!urlString.isNullOrBlank()) {
            val embedCompInfo = viewModel.componentsUrlMap[urlString]
            if (embedCompInfo != null) {
               if (!showPermissionErrorAlertForLoadUrl(urlString, embedCompInfo)) {
                  return
               }
            }
            // Opened in a new window with request code 2701, passing the component's html tag when
            // the URL maps to a known component.
            val finalUrlString = getUrlStringForOpenUrl(urlString)
            mActivity.runOnUiThread {
               ZCBaseUtil.openUrl(finalUrlString, mActivity, null, ZCOpenUrl.WindowType.NEW_WINDOW, "",
                  2701, false, embedCompInfo?.zcHtmlTag, true, this@HTMLPageFragment, null, false)
            }
         }
      }

      @JavascriptInterface
      @Throws(ZCException::class)
      fun loadUrl(urlString: String, windowType: String?, targetName: String?) {
         mActivity.runOnUiThread(Runnable {
            // A non-empty target name is tried first as an in-page iframe; only when no such
            // target exists is the URL opened as a window.
            if (targetName != null && targetName.isNotEmpty() && findIframeAndLoadComponent(urlString, targetName, true)) {
               return@Runnable
            }

            val componentInfo = viewModel.componentsUrlMap[urlString]
            val finalUrlString = getUrlStringForOpenUrl(urlString)
            var windowTypeEnum = ZCOpenUrl.WindowType.SAME_WINDOW
            // windowType is an ordinal index into ZCOpenUrl.WindowType. Text that is not a number,
            // or a number outside the enum such as 99, keeps SAME_WINDOW.
            if (!windowType.isNullOrBlank()) {
               try {
                  windowTypeEnum = ZCOpenUrl.WindowType.values()[windowType.toInt()]
               } catch (e: NumberFormatException) {} catch (e: ArrayIndexOutOfBoundsException) {}
            }
            ZCBaseUtil.openUrl(finalUrlString, mActivity, null, windowTypeEnum, targetName
               ?: "", 2701, false, componentInfo?.zcHtmlTag, false, this@HTMLPageFragment, null, false)
         })
      }

      @JavascriptInterface
      fun downloadCreatorImage(imgURL: String?) {
         // Turns an image URL into a download pair for the component's app; a null pair is
         // ignored.
         val downloadURLPair = ZCPageUtil.getCreatorFileDownloadUrlPair(imgURL, viewModel.zcComponent.zcApp)
         if (downloadURLPair != null) {
            mActivity.runOnUiThread { ZCBaseUtilKt.downloadCreatorFile(mActivity, downloadURLPair, true) }
         }
      }

      @JavascriptInterface
      fun loadComponentInInlineIframe(urlString: String, targetName: String) {
         mActivity.runOnUiThread {
            loadCreatorComponentInInlineIframe(urlString, targetName)
         }
      }

      @JavascriptInterface
      fun handleClickToOptions(optionsURL: String?) {
         mActivity.runOnUiThread {
            // Null or empty input does nothing, and schemes other than tel, mailto, maps and geo
            // are ignored.
            if (optionsURL.isNullOrEmpty())
               return@runOnUiThread

            if (optionsURL.startsWith("tel:") || optionsURL.startsWith("mailto:") ||
               optionsURL.startsWith("maps:") || optionsURL.startsWith("geo:")
            ) {
               //No i18N.
               var urlString = optionsURL
               // maps: is rewritten so the link opens through a geo handler, e.g. maps:0,0?q=x
               // becomes geo:0,0?q=x.
               if (optionsURL.startsWith("maps:")) {
                  urlString = optionsURL.replaceFirst("maps:".toRegex(), "geo:") //No i18N
               }
               try {
                  val action = Intent.ACTION_VIEW
                  val uriData = Uri.parse(urlString)
                  val intent = Intent(action, uriData)
                  mActivity.startActivity(intent)
               } catch (e: ActivityNotFoundException) {
                  e.printStackTrace()
               }
            }
         }
      }

      @JavascriptInterface
      fun doHtmlContentPrint(fromPos: String?, toPos: String?, actionType: String, status: String?, css: String?) {
         // The range, status and CSS arguments from script are not used, and the print runs
         // without a callback.
         this@HTMLPageFragment.doHtmlContentPrint(actionType, null)
      }

      /**
       * Builds a store listing link carrying referralCode as the referrer query parameter and lets
       * the user pick an app to share it as plain text.
       */
      @JavascriptInterface
      fun doAppInviteWithRerrer(referralCode: String) {
         //No i18N.
         val appUrl = "https://play.google.com/store/apps/details?id=com.zoho.creator.a&referrer=" + referralCode
         val sharingIntent = Intent(Intent.ACTION_SEND)
         sharingIntent.type = "text/plain" //No i18N.
         sharingIntent.putExtra(Intent.EXTRA_TEXT, appUrl) //No i18N.
         val shareChooser = Intent.createChooser(sharingIntent, 
               mActivity.resources.getString(R.string.recordlisting_action_chooserdialog_label_shareusing))
         mActivity.startActivity(shareChooser)
      }
   }

   /**
    * Loads into a named container of this fragment, taking component info only from the cached URL
    * map.
    */
   private fun loadCreatorComponentInInlineIframe(urlString: String, targetName: String) {
      loadComponentIntoIframe(urlString, targetName, viewModel.componentsUrlMap[urlString])
   }

   private fun loadComponentIntoIframe(urlString: String, targetName: String, embedCompInfo: EmbedComponentInfo?) {
      // Targets are found by the tag that getEmbedViewContainer sets to the iframe name; an
      // unknown target does nothing.
      val containerView = fragmentView.findViewWithTag<FrameLayout>(targetName) ?: return
      val fragmentManager = childFragmentManager
      val fragment = fragmentManager.findFragmentById(containerView.id)
      // An existing child fragment is removed with commitNow so it is gone before the replacement
      // below is queued, and an embedded page also gets onEmbedPageRemoved. A container without a
      // fragment just drops its views.
      if (fragment != null) {
         val fragmentTransaction = fragmentManager.beginTransaction()
         fragmentTransaction.remove(fragment as Fragment)
         fragmentTransaction.commitNowAllowingStateLoss()
         if (fragment is PageBaseFragment<*>) {
            onEmbedPageRemoved(fragment)
         }
      } else {
         containerView.removeAllViews()
      }

      val targetInfo = iframeTargetInfoHashMap[targetName]
      // A URL with no component info is shown as a plain iframe inside an inline web view. Its
      // height comes from the recorded target divided by density, e.g. 960 px at density 2.0
      // writes height 480.0; without a record it is 200px.
      if (embedCompInfo == null) {
         val urlString: String = NetworkUtil.getURLWithEncodedQuery(urlString, true)
         val iframeURL = "<html><body style='margin:0px;'><iframe width=\"100%\" height=\"${
            if (targetInfo != null) {
               (targetInfo.height / scale).toString()
            } else {
               "200px"
            }
         }\" src=\"$urlString\" frameborder=\"0\" allowfullscreen></iframe></body></html>"
         // The JavaScript interface is added only when the framed URL is a platform live URL.
         addInlineWebView(iframeURL, containerView, false, ZOHOCreator.isCreatorLiveUrl(urlString))
         return
      }

      // URLs the view model cannot show inline open in a new window with request code 27 instead.
      if (viewModel.isUnsupportedUrlInInline(urlString)) {
         ZCBaseUtil.openUrl(getUrlStringForOpenUrl(urlString), mActivity, null, ZCOpenUrl.WindowType.NEW_WINDOW,
            "", 27, false, embedCompInfo.zcHtmlTag, false, this, null, false)
         return
      }

      var embedComponent = getComponentInstanceToEmbed(embedCompInfo.zcApplication,
         embedCompInfo.appOwnerName,
         embedCompInfo.appLinkName,
         embedCompInfo.componentLinkName)

      // When neither sections nor the cache yield the component, a minimal one is built from the
      // link info, with the link name used for both name fields, and given the html tag.
      if (embedComponent == null) {
         embedComponent = ZCComponent(
            embedCompInfo.zcApplication,
            embedCompInfo.componentType,
            embedCompInfo.componentLinkName,
            embedCompInfo.componentLinkName,
            -1
         )
         embedComponent.zcHtmlTag = embedCompInfo.zcHtmlTag
      }
      // The record summary id and target name let getEmbedFragment pick a record summary for
      // reports and adjust the html tag for iframe targets. The commit is not immediate; a null
      // fragment shows the error view instead.
      val fragmentToLoad = getEmbedFragment(embedComponent, embedCompInfo.zcHtmlTag, embedCompInfo.recSummaryId, targetName)
      if (fragmentToLoad != null) {
         val fragTransaction = fragmentManager.beginTransaction()
         fragTransaction.replace(containerView.id, fragmentToLoad)
         fragTransaction.commitAllowingStateLoss()
      } else {
         containerView.addView(getErrorViewForInline(targetName, false))
      }
   }

   private fun getInlineView(element: Element?): View? {
      // Any element other than a div or iframe, including null, gets an empty View.
      return when {
         element?.tagName() == "div" -> getInlineDivLayout(element)
         element?.tagName() == "iframe" -> getInlineIframeLayout(element)
         else -> View(mActivity)
      }
   }

   private fun getInlineDivLayout(element: Element?): View? {
      if (element != null && element.tagName() == "div") {
         val urlString = element.attr("zcDivUrl")
         val embedCompInfo = viewModel.componentsUrlMap[urlString]
         // Height in px taken from the element, or -1 when it has none.
         var viewHeight = getHeightFromHtmlElement(element)
         // A page that holds only embedded components lets the container take the page height when
         // that height is fixed and measured; otherwise an explicit height is used, or the
         // container wraps its content.
         viewHeight = if (viewModel.isHtmlHasEmbedComponentOnly && canApplyFragmentHeightToEmbedContainer()) {
            fragmentView.measuredHeight
         } else {
            if (viewHeight > 0) viewHeight else ViewGroup.LayoutParams.WRAP_CONTENT
         }
         // Div containers get no target name, so later loads cannot address them by name.
         val inlineViewContainer = getEmbedViewContainer(
            ViewGroup.LayoutParams.MATCH_PARENT,
            viewHeight, null
         )
         if (embedCompInfo != null) {
            var embedComponent = getComponentInstanceToEmbed(embedCompInfo.zcApplication,
               embedCompInfo.appOwnerName,
               embedCompInfo.appLinkName,
               embedCompInfo.componentLinkName)

            // A component is synthesized only when its type is known; otherwise getEmbedFragment
            // gets null and the error text is shown.
            if (embedComponent == null && embedCompInfo.componentType != null) {
               embedComponent = ZCComponent(
                  embedCompInfo.zcApplication,
                  embedCompInfo.componentType,
                  embedCompInfo.componentLinkName,
                  embedCompInfo.componentLinkName,
                  -1
               )
            }
            val fragmentToLoad = getEmbedFragment(embedComponent, embedCompInfo.zcHtmlTag, null, null)
            if (fragmentToLoad != null) {
               val fragTransaction = childFragmentManager.beginTransaction()
               fragTransaction.replace(inlineViewContainer.id, fragmentToLoad)
               fragTransaction.commitAllowingStateLoss()
            } else {
               inlineViewContainer.addView(getErrorTextView())
            }
         } else {
            inlineViewContainer.addView(getErrorTextView())
         }
         return inlineViewContainer
      }
      return null
   }

   private fun getInlineIframeLayout(element: Element?): View? {
      if (element != null && element.tagName() == "iframe") {
         val srcString = element.attr("src")
         val name = element.attr("name")
         // Only an iframe with a non-empty name attribute becomes a target that later loads can
         // address.
         val isIframeTargetSupported = ("" != name)
         val isUnsupportedUrl = viewModel.isUnsupportedUrlInInline(srcString)
         // Component info is looked up only for URLs that can be shown inline.
         val embedCompInfo = if (isUnsupportedUrl) null else viewModel.getEmbedComponentInfo(srcString)
         val height = getHeightFromHtmlElement(element)
         var viewHeight = if (height > 0) height else ViewGroup.LayoutParams.WRAP_CONTENT

         var iframeViewContainer: FrameLayout
         if (isIframeTargetSupported) {
            // Target iframes always get a concrete height so a later load knows its size: an
            // explicit height first, then the measured page height when allowed, then 480 dp.
            viewHeight = when {
               height >= 0 -> viewHeight
               canApplyFragmentHeightToEmbedContainer() -> fragmentView.measuredHeight
               else -> getDefaultIframeEmbedViewHeight()
            }
            // Recorded for loadComponentIntoIframe and getErrorViewForInline, which reuse the size
            // for later content in this target.
            iframeTargetInfoHashMap[name] = IframeTargetInfo(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight)
            iframeViewContainer = getEmbedViewContainer(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight, name)

         } else {
            iframeViewContainer = getEmbedViewContainer(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight, null)
         }
         if (embedCompInfo != null) {
            var embedComponent = getComponentInstanceToEmbed(embedCompInfo.zcApplication,
               embedCompInfo.appOwnerName,
               embedCompInfo.appLinkName,
               embedCompInfo.componentLinkName)

            if (embedComponent == null && embedCompInfo.componentType != null) {
               embedComponent = ZCComponent(
                  embedCompInfo.zcApplication,
                  embedCompInfo.componentType,
                  embedCompInfo.componentLinkName,
                  embedCompInfo.componentLinkName,
                  -1
               )
            }
            val fragmentToLoad = getEmbedFragment(embedComponent, embedCompInfo.zcHtmlTag, embedCompInfo.recSummaryId, name)
            if (fragmentToLoad != null) {
               val fragTransaction = childFragmentManager.beginTransaction()
               fragTransaction.replace(iframeViewContainer.id, fragmentToLoad)
               fragTransaction.commitAllowingStateLoss()
            } else {
               iframeViewContainer.addView(getErrorTextView())
            }
         } else if (isIframeTargetSupported) {
            addInlineWebView(element.toString(), iframeViewContainer, false, ZOHOCreator.isCreatorLiveUrl(srcString))
         } else if (!isUnsupportedUrl) {
            iframeViewContainer.addView(getErrorTextView())
         }
         return iframeViewContainer
      }
      return null
   }

   private fun getErrorTextView(): TextView {
      // Error view for a failed inline embed: it fills its container, is at least 150 dp tall, and
      // has 16 dp padding on all sides.
      val inlineErrorView = ZCCustomTextView(mActivity, null)
      inlineErrorView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      inlineErrorView.minHeight = ZCBaseUtil.dp2px(150, mActivity)
      inlineErrorView.gravity = Gravity.CENTER
      inlineErrorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
      inlineErrorView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)
      val horizontalPadding = ZCBaseUtil.dp2px(16, mActivity)
      inlineErrorView.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding)
      inlineErrorView.setTextColor(ContextCompat.getColor(mActivity, R.color.inlineview_error_textcolor))
      inlineErrorView.text = mActivity.resources.getString(R.string.commonerror_erroroccured)
      return inlineErrorView
   }

   /**
    * Smaller error view used when a load into a target fails. With isLoadActionFromTwoPane it is
    * wrapped in a container sized like the recorded target and tagged with its name; the only call
    * here passes false.
    */
   private fun getErrorViewForInline(targetName: String, isLoadActionFromTwoPane: Boolean): View {
      val inlineErrorView = ZCCustomTextView(context, null)
      inlineErrorView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      inlineErrorView.minHeight = ZCBaseUtil.dp2px(100, inlineErrorView.context)
      inlineErrorView.gravity = Gravity.CENTER
      inlineErrorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
      inlineErrorView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)
      inlineErrorView.setPadding(ZCBaseUtil.dp2px(12, inlineErrorView.context), 0, ZCBaseUtil.dp2px(12, inlineErrorView.context), 0)
      inlineErrorView.setTextColor(Color.parseColor("#AA000000")) //No I18N
      inlineErrorView.text = mActivity.getText(R.string.commonerror_erroroccured)
      if (isLoadActionFromTwoPane) {
         val targetInfo = iframeTargetInfoHashMap[targetName]
         var viewWidth = ViewGroup.LayoutParams.WRAP_CONTENT
         var viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT
         if (targetInfo != null) {
            viewWidth = targetInfo.width
            viewHeight = targetInfo.height
         }
         val iframeViewContainer = getEmbedViewContainer(viewWidth, viewHeight, targetName)
         iframeViewContainer.addView(inlineErrorView)
         viewID++
         return iframeViewContainer
      }
      return inlineErrorView
   }

   private fun getEmbedViewContainer(width: Int, height: Int, tragetName: String?): FrameLayout {
      val container = FrameLayout(mActivity)
      container.layoutParams = ViewGroup.LayoutParams(width, height)

      // Each embed container needs an id for fragment transactions. An id from ZCPageUtil for the
      // page's current embed index is used first; -1 means none is defined for that index, and a
      // generated id is used instead.
      var index: Int = getEmbedViewIndexForRootPage()
      val resId: Int = ZCPageUtil.getResourceEmbedContainerId(index)
      if (resId != -1) {
         container.id = resId
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         container.id = View.generateViewId()
      } else {
         container.id = viewID++
      }
      // The plain tag holds the target name for findViewWithTag, and the keyed IframeContainerData
      // tag is what getIframeContainerName reads in an embedded child page.
      container.tag = tragetName
      if (!tragetName.isNullOrBlank()) {
         container.setTag(R.id.fragment_container, IframeContainerData(tragetName))
      }

      return container
   }

   /**
    * Returns true when the component is allowed. Empty owner or app link names default to those of
    * this page's component, and sections come from the cache keyed owner/app, else from the
    * current section list. Without permission, a query naming both reclinkid and viewlinkname in
    * any case, or a match in componentDetailsCache, still allows it; otherwise an alert shows when
    * show is true.
    */
   private fun isComponentHasPermission(componentLinkName: String?, appLinkName: String?, appOwner: String?, queryParams: String?, show: Boolean) : Boolean {
      var targetAppLinkName = appLinkName
      if (targetAppLinkName.isNullOrEmpty()) {
         targetAppLinkName = viewModel.zcComponent.appLinkName
      }
      var targetOwner = appOwner
      if (targetOwner.isNullOrEmpty()) {
         targetOwner = viewModel.zcComponent.appOwner
      }
      // For example, owner o1 and app a1 give the cache key o1/a1.
      val appLinkOwner = "$targetOwner/$targetAppLinkName" //No I18N
      var sectionList: List<ZCSection>? = null
      if (viewModel.sectionsCache.containsKey(appLinkOwner)) {
         sectionList = viewModel.sectionsCache[appLinkOwner]
      } else {
         sectionList = ZOHOCreator.currentSectionList
      }

      if(!ZCPageUtil.isComponentHasPermission(componentLinkName, sectionList)) {
         if (queryParams != null && queryParams.lowercase(Locale.getDefault()).contains("reclinkid") && queryParams.lowercase(Locale.getDefault()).contains("viewlinkname")) {
            return true
         }
         for (component in viewModel.componentDetailsCache) {
            if (targetOwner == component.appOwner && targetAppLinkName == component.appLinkName && componentLinkName == component.componentLinkName) {
               return true
            }
         }
         if (show) {
            ZCBaseUtil.showAlertDialog(mActivity, getAlertMsgOnClickOfComponent(targetAppLinkName, targetOwner, componentLinkName), "")
         }
         return false
      }
      return true
   }

   private fun getComponentInstanceToEmbed(creatorApplication: ZCApplication, appOwner: String, appLinkName: String, componentLinkName: String) : ZCComponent? {
      // Without a component link name there is nothing to look up.
      if (componentLinkName.isEmpty()) {
         return null
      }
      val targetOwner = if (appOwner.isEmpty()) {
         viewModel.zcComponent.appOwner
      } else {
         appOwner
      }
      val targetAppLinkName = if (appLinkName.isEmpty()) {
         viewModel.zcComponent.appLinkName
      } else {
         appLinkName
      }
      val appLinkOwner = "$targetOwner/$targetAppLinkName" //No I18N
      // The current section list is used only when it belongs to the same owner and app; otherwise
      // the lookup gets no sections.
      val sectionList = if (viewModel.sectionsCache.containsKey(appLinkOwner)) {
         viewModel.sectionsCache[appLinkOwner]
      } else if(ZCBaseUtil.isValidSectionList(ZOHOCreator.currentSectionList, targetOwner, targetAppLinkName)){
         ZOHOCreator.currentSectionList
      } else {
         null
      }
      var embedComponent = ZCBaseUtil.getComponentFromSections(sectionList, targetOwner, targetAppLinkName, componentLinkName, true, creatorApplication)

      // Falls back to cloning a cached component detail for the given app; the loop does not stop
      // at a match, so the last match is used.
      if (embedComponent == null) {
         for (component in viewModel.componentDetailsCache) {
            if (targetOwner == component.appOwner && targetAppLinkName == component.appLinkName && componentLinkName == component.componentLinkName) {
               embedComponent = ZCBaseUtilKt.cloneZCComponent(creatorApplication, component)
            }
         }
      }
      return embedComponent
   }

   private fun showPermissionErrorAlertForLoadUrl(urlString: String, embedCompInfo: EmbedComponentInfo?) : Boolean {
      // Returns true to go ahead: no component info, or a URL containing /record-edit, skips the
      // permission check.
      val allowEmbedForm = urlString.contains("/record-edit")
      if (embedCompInfo == null || allowEmbedForm) {
         return true
      }
      return isComponentHasPermission(embedCompInfo.componentLinkName, embedCompInfo.appLinkName, embedCompInfo.appOwnerName, embedCompInfo.queryParams, true)
   }

   private fun getAlertMsgOnClickOfComponent(appLinkName : String, appOwner : String, componentLinkName: String?) : String {
      // An absent or empty component name gives the generic message; otherwise the component's
      // display name is quoted in it.
      return if (componentLinkName == null || componentLinkName.isEmpty()) {
         (resources.getString(R.string.permissions_message_youarenotallowedtoaccess)
               + " " + resources.getString(R.string.permissions_message_contactappowner))
      } else {
         (resources.getString(R.string.permissions_message_youarenotallowedtoaccess)
               + " '" + viewModel.getComponentDisplayName(appLinkName, appOwner, componentLinkName) //No I18N
               + "'. " + resources.getString(R.string.permissions_message_contactappowner))
      }
   }

   private fun replaceDuplicateSlashesInUrl(url : String): String {
      return url.replace("(?<!(http:|https:))[//]+".toRegex(), "/") //No I18N
   }

   private fun getUrlStringForOpenUrl(urlString: String?): String {
      var finalUrlString = urlString ?: ""
      if (finalUrlString.contains("?")) {
         val queryIndex = finalUrlString.indexOf("?") + 1 //No I18N
         val preQueryData: String = finalUrlString.substring(0, queryIndex)
         val urlBeforeParams = replaceDuplicateSlashesInUrl(preQueryData)
         val urlParams = finalUrlString.substring(queryIndex)
         finalUrlString = urlBeforeParams.plus(urlParams)
      } else {
         finalUrlString = replaceDuplicateSlashesInUrl(finalUrlString)
      }
      return finalUrlString
   }

   private fun getEmbedFragment(embedComponent: ZCComponent?, zcHtmlTag: ZCHtmlTag?, recSummaryId: String?, targetName: String?): Fragment? {
      // Chooses the fragment by component type. For iframe targets it changes the passed html tag
      // in place, clearing a form's loading message or hiding a page's title and header menu.
      // Reports with a record summary id open that summary, and any other type goes to
      // SectionFetchFragment.
      if (embedComponent == null) return null
      var fragmentToLoad: Fragment? = null
      val isIframeTarget = !TextUtils.isEmpty(targetName)
      when {
         embedComponent.type == ZCComponentType.FORM -> {
            if (isIframeTarget && zcHtmlTag != null) {
               zcHtmlTag.loadingMessage = null
            }
            fragmentToLoad = ZCPageUtil.getFragmentForEmbedZCForm(embedComponent, zcHtmlTag, null, null)
         }
         embedComponent.isPageComponent() -> {
            if (isIframeTarget && zcHtmlTag != null) {
               zcHtmlTag.hasTitle = false
               zcHtmlTag.isHeaderMenuAllowed = false
            }
            fragmentToLoad = ZCPageUtil.getFragmentForEmbedPage(embedComponent, zcHtmlTag, null, null)
         }
         embedComponent.isReportComponent -> {
            fragmentToLoad = if (!recSummaryId.isNullOrBlank()) {
               ZCPageUtil.getFragmentForEmbedRecordSummary(embedComponent, zcHtmlTag, recSummaryId,
                  null, null)
            } else {
               ZCPageUtil.getFragmentForEmbedReport(embedComponent, zcHtmlTag, null, null, null)
            }
         }
         else -> {
            // Other component types are loaded through SectionFetchFragment.
            fragmentToLoad = SectionFetchFragment().apply {
               setComponentData(
                  EmbedComponentDataHolder(embedComponent, zcHtmlTag)
               )
            }
         }
      }
      return fragmentToLoad
   }

   override fun interceptEmbedFragmentOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
      // Only script refresh results are taken here; they refetch this page.
      if (isScriptRefreshActionPerformed(data)) {
         refreshPage()
         return true
      }
      return false
   }

   override fun reloadComponent() {
      // Makes this page the global current component and html view again before refetching.
      ZOHOCreator.currentComponent = viewModel.zcComponent
      ZOHOCreator.currentHtmlView = viewModel.zcHtmlView

      refreshPage()
   }

   private fun setDownloadListenerForWebview(webView: WebView) {
      // Downloads start only after the permission check in AppPermissionsUtil: if it already
      // passes the callback runs now, otherwise the callback is handed to the permission request.
      webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
         val fileDownloadPermissionCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
               postDownloadRequest(url, contentDisposition, mimeType, null)
            }
         }
         if (AppPermissionsUtil.checkAppPermission(mActivity, null, 103, 211, true, false, null, fileDownloadPermissionCallback)) {
            fileDownloadPermissionCallback.onPermissionGranted()
         }
      }
   }

   internal fun postDownloadRequest(url: String?, contentDisposition: String?, mimeType: String?, headers: Map<String, String>?) {
      // Needs both a URL and a content disposition; otherwise nothing is downloaded and no toast
      // shows.
      if (url != null && contentDisposition != null) {
         DownloadManagerDelegate.getInstance(mActivity).downloadFile(url, contentDisposition, mimeType, headers)
         ZCToast.makeText(mActivity, mActivity.getString(R.string.photo_preview_message_downloading) + "...", Toast.LENGTH_SHORT).show() //No i18N.
      }
   }

   override fun onDestroy() {
      super.onDestroy()
      // Web views are destroyed after the base onDestroy returns.
      destroyWebViewsInternal()
   }

   override fun destroyWebViews() {
      // This fragment's web views are destroyed before the base class handles the rest.
      destroyWebViewsInternal()
      super.destroyWebViews()
   }

   private fun destroyWebViewsInternal() {
      // onCreateView may never have run, leaving the lateinit views unset.
      if (!::fragmentView.isInitialized) {
         return
      }

      mWebView.destroy()
      // Only web views that are direct children of the inline container are destroyed here.
      for (index in 0 until inlineViewContainer.childCount) {
         val view = inlineViewContainer.getChildAt(index)
         if (view is WebView) {
            view.destroy()
         }
      }
   }

   private fun pauseMediaInWebViews() {
      // Covers the main web view and each direct inline web view child.
      pauseMediaInWebView(mWebView)
      for (index in 0 until inlineViewContainer.childCount) {
         val view = inlineViewContainer.getChildAt(index)
         if (view is WebView) {
            pauseMediaInWebView(view)
         }
      }
   }

   private fun pauseMediaInWebView(webView: WebView) {
      // Pauses every audio and video element in the loaded document; the script's result is
      // ignored.
      webView.evaluateJavascript("""{
 var avElements = document.querySelectorAll("audio, video");
  for (let i = 0; i < avElements.length; i++) {
    avElements[i].pause();
  }
}""", null)
   }

   internal fun onHtmlPageLoaded() {
      // True only on the first call; later calls, after refreshes, still dispatch the loaded
      // state, but with false and without running on-load open URLs.
      val isPageLoadSuccess = !viewModel.isInitialLoadingDone
      viewModel.isInitialLoadingDone = true
      dispatchComponentLoadedState(mActivity, viewModel.zcComponent, null, isPageLoadSuccess)
      if (isPageLoadSuccess) {
         checkandExecuteOnLoadOpenUrlAction()
      }
   }

   /**
    * Null HTML adds nothing. The web view always wraps its content and is added before settings
    * are applied; with customizeTextSize the data is loaded as a URL, otherwise as HTML against
    * the live base URL.
    */
   private fun addInlineWebView(inlineViewHtmlData: String?, inlineViewContainer: ViewGroup, customizeTextSize: Boolean, hasJavascriptInterface: Boolean = true) {
      if (inlineViewHtmlData == null) {
         return
      }
      val inlineWebView = CustomWebView(mActivity)
      inlineWebView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      inlineViewContainer.addView(inlineWebView)
      applyWebViewSettings(inlineWebView, hasJavascriptInterface = hasJavascriptInterface)
      if (customizeTextSize) {
         inlineWebView.loadUrl(inlineViewHtmlData)
      } else {
         inlineWebView.loadDataWithBaseURL(ZCPageUtil.getCreatorLiveUrl(), inlineViewHtmlData, "text/html", "UTF-8", "")
      }
   }

   private fun getHeightFromHtmlElement(element: Element) : Int {
      var heightAttrValue: String? = null
      // zc_mobileviewheight wins over height. Blank and percentage values give -1, because a
      // percentage has no fixed size here.
      if (element.hasAttr("zc_mobileviewheight")) {
         heightAttrValue = element.attr("zc_mobileviewheight")
      } else if (element.hasAttr("height")) {
         heightAttrValue = element.attr("height")
      }

      if (heightAttrValue != null && !heightAttrValue.isBlank() && !heightAttrValue.endsWith("%")) {
         var heightFloatValue = -1f
         heightAttrValue = heightAttrValue.trim().lowercase(Locale.getDefault())
         // Point values are scaled by 4/3 to CSS pixels, so a value read as 12 becomes 16 before
         // ZMLUtil.dpToPx converts it to device pixels. A value that does not parse, or is not
         // positive, gives -1.
         if(heightAttrValue.endsWith("pt")) {
            heightFloatValue = ZMLUtil.stringToFloat(heightAttrValue,-1f) * 1.3333334f
         } else {
            heightFloatValue = ZMLUtil.stringToFloat(heightAttrValue,-1f)
         }
         return if (heightFloatValue > 0) {
            ZMLUtil.dpToPx(heightFloatValue)
         } else {
            -1
         }
      }
      return -1
   }

   private fun isEmbedInIframe() : Boolean {
      // True when an ancestor container carries IframeContainerData with a non-blank name.
      return !(getIframeContainerName().isNullOrBlank())
   }

   private fun getIframeContainerName(): String? {
      // A snippet sits inside a parent fragment's view, so its iframe tag is on that view's
      // parent; a page uses its own container, or its view's parent when no container was passed.
      val view = if (viewModel.isHtmlSnippet) {
         parentFragment?.view?.parent
      } else {
         fragmentContainerView ?: view?.parent
      }
      return if (view is View) {
         val data = view.getTag(R.id.fragment_container)
         if (data is IframeContainerData) {
            data.iframeName
         } else {
            null
         }
      } else {
         null
      }
   }

   override fun addIframeNamesToListForPopupOpenUrl(iframeNames: ArrayList<String>) {
      // Adds this page's iframe target names, when known, so a popup open URL can offer them, then
      // lets the base class add its own.
      val iframeTargetNames = getTargetNamesList()
      if (iframeTargetNames != null) {
         iframeNames.addAll(iframeTargetNames)
      }
      super.addIframeNamesToListForPopupOpenUrl(iframeNames)
   }

   override fun getWebViewForNewWindow(): WebView {
      // Pop-up windows get the same settings but no JavaScript interface, and their web view
      // client lets links load inside them.
      val webView = CustomWebView(mActivity)
      applyWebViewSettings(webView, isPageWebView = false)
      return webView
   }

   /**
    * Applies the settings, clients and JavaScript interface used by the web views of this fragment.
    *
    * @param webView The WebView to configure.
    * @param isPageWebView false for web views created for new windows opened from the page. Those web views
    * do not get the JavaScript interface.
    * @param hasJavascriptInterface false also for inline web views that frame a page from outside the platform.
    */
   private fun applyWebViewSettings(webView: WebView, isPageWebView: Boolean = true, hasJavascriptInterface: Boolean = isPageWebView) {
      // Snippets take the snippet's background color; a snippet that is not the single snippet
      // also turns off overscroll.
      if (viewModel.isHtmlSnippet) {
         viewModel.htmlSnippet?.let {
            webView.setBackgroundColor(it.bgColor)
         }
         if (!viewModel.isSingleSnippet()) {
            webView.overScrollMode = View.OVER_SCROLL_NEVER
         }
      }
      // Downloads triggered from the page go through the permission check in
      // setDownloadListenerForWebview.
      setDownloadListenerForWebview(webView)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Third-party cookies are accepted for this web view; that API exists only from Lollipop.
         val webSettings = CookieManager.getInstance()
         webSettings.setAcceptThirdPartyCookies(webView, true)
      }
      webView.settings.apply {
         javaScriptEnabled = true
         loadWithOverviewMode = true
         domStorageEnabled = true
         // The wide viewport here and the initial scale below both follow the view model's
         // viewport flag.
         useWideViewPort = viewModel.isViewportEnabled
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Audio and video may start without a user gesture.
            mediaPlaybackRequiresUserGesture = false
         }
         // Pinch zoom is on but the zoom buttons are hidden; textZoom 100 keeps the system font
         // scale from resizing page text.
         builtInZoomControls = true
         displayZoomControls = false
         // allowFileAccess false keeps file URLs from loading in this web view.
         allowFileAccess = false
         textZoom = 100

         // Script-opened windows are handled by the CustomWebChromeClient set below, whose
         // multiWindowHelper is this fragment.
         javaScriptCanOpenWindowsAutomatically = true
         setSupportMultipleWindows(true)
      }
      webView.isFocusable = true
      webView.isFocusableInTouchMode = true
      if (viewModel.isViewportEnabled) {
         webView.setInitialScale(viewModel.webViewScale)
      }
      // The default follows isPageWebView; inline web views framing non-platform URLs pass false.
      if (hasJavascriptInterface) {
         webView.addJavascriptInterface(JavaScriptInterface(mActivity), "ZCAndroid") //No I18N
      }

      // Geolocation, camera and microphone requests from the page are allowed.
      webView.webChromeClient = CustomWebChromeClient(this).apply {
         isGeoLocationAllowedInWebView = true
         isCameraMicrophoneAccessAllowedInWebView = true
         multiWindowHelper = this@HTMLPageFragment
      }
      webView.webViewClient = getCustomWebViewClient(isPageWebView)
   }

   private fun getCustomWebViewClient(isPageWebView: Boolean): WebViewClient {
      var sharedCookiesWithZohoIAM = false
      try {
         sharedCookiesWithZohoIAM = ZOHOCreator.oAuthImplementationEnabled || ZOHOCreator.portalID != 0L && ZOHOCreator.getZohoUser(true) != null
      } catch (ignored: ZCException) {
      }
      val creatorApp = viewModel.zcComponent.getZCApp()
      return object : WebViewClient() {
         override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            (view as? CustomWebView)?.isInitialLoadingFinished = true
            // Only the main page web view hides the progress bar and reports the page as loaded;
            // inline and pop-up views do not.
            if (isPageWebView && view == mWebView) {
               progressBarLayout.visibility = View.GONE
               view.visibility = View.VISIBLE
               onHtmlPageLoaded()
            }
         }

         override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Pop-up web views navigate normally. Page web views never navigate in place but send
            // every URL to ZCBaseUtil.openUrl in a new window with request code 2701.
            if (!isPageWebView) {
               return false
            }
            ZCBaseUtil.openUrl(getUrlStringForOpenUrl(url), mActivity, null, ZCOpenUrl.WindowType.NEW_WINDOW, "",
               2701, false, null, false, this@HTMLPageFragment, null, false)
            return true
         }
      }
   }

   private fun waitAndCheckWebviewAndComponentStateAndUpdateUiState() {
      // Waits 250 ms and then checks; launchWhenResumed suspends the wait while the fragment is
      // not resumed.
      lifecycleScope.launchWhenResumed {
         delay(250L)
         checkWebviewAndComponentStateAndUpdateUiState()
      }
   }

   private fun checkWebviewAndComponentStateAndUpdateUiState() {
      // Done when no inline CustomWebView is still loading and isEmbedComponentsLoaded agrees;
      // otherwise another check is scheduled, so polling continues until both hold. Only direct
      // children are checked.
      var isPageLoadingCompleted = true
      for (index in 0 until inlineViewContainer.childCount) {
         val view = inlineViewContainer.getChildAt(index)
         if (view is CustomWebView && !view.isInitialLoadingFinished) {
            isPageLoadingCompleted = false
            break
         }
      }
      if (isPageLoadingCompleted && isEmbedComponentsLoaded()) {
         onHtmlPageLoaded()
      } else {
         waitAndCheckWebviewAndComponentStateAndUpdateUiState()
      }
   }

   /**
    * An embedded component may take the page's own height only when that height is fixed, not
    * wrapping its content, and already measured.
    */
   private fun canApplyFragmentHeightToEmbedContainer(): Boolean {
      return fragmentView.layoutParams?.height != ViewGroup.LayoutParams.WRAP_CONTENT && fragmentView.measuredHeight > 0
   }

   private fun getDefaultIframeEmbedViewHeight() : Int {
      // 480 dp in px, used for a named iframe without an explicit height when the page height
      // cannot be used.
      return ZCBaseUtil.dp2px(480, mActivity)
   }

   private fun setPageHtmlSnippet(pageSnippet: PageSnippet) {
      this.pageSnippet = pageSnippet
   }

   /**
    * Size in px of a named iframe target; the width is MATCH_PARENT wherever this is recorded.
    */
   private class IframeTargetInfo(val width: Int, val height: Int)

   companion object {
      /**
       * Stores the snippet before attachment so onCreateView treats the fragment as a snippet; a
       * listener, when given, receives both fragment state and component events.
       */
      internal fun getHtmlSnippetFragment(pageSnippet: PageSnippet, embeddableComponentStateListener: EmbeddableComponentStateListener?): HTMLPageFragment {
         val htmlPageFragment = HTMLPageFragment()
         htmlPageFragment.setPageHtmlSnippet(pageSnippet)
         embeddableComponentStateListener?.let {
            htmlPageFragment.registerFragmentStateListener(it)
            htmlPageFragment.registerComponentEventListener(it)
         }
         return htmlPageFragment
      }

      /**
       * Builds a focusable container for a snippet and adds the snippet fragment into it, using
       * the parent fragment's child manager when that parent has an activity, else the activity's
       * manager, which must be an AppCompatActivity. A single snippet fills its parent and is
       * tagged SINGLE_HTML_SNIPPET_FRAGMENT, while others wrap content. The commit is not
       * immediate, and the container is returned for the caller to place.
       */
      fun getHtmlFragmentForZMLDsp(
         activity: Activity,
         pageSnippet: PageSnippet,
         fragmentContainerId: Int,
         parentFragment: Fragment?,
         embeddableComponentStateListener: EmbeddableComponentStateListener?
      ): FrameLayout {
         val fragmentContainer = FrameLayout(activity).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            isScrollContainer = true
            // From JELLY_BEAN_MR1 the id is the current viewID, which is then advanced; older
            // versions use the id passed in.
            id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
               viewID++
            } else {
               fragmentContainerId
            }
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (pageSnippet.isSingleSnippet) {
               layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
         }

         val fragment = getHtmlSnippetFragment(pageSnippet, embeddableComponentStateListener)
         val fragmentManager = if (parentFragment?.activity == null) {
            (activity as AppCompatActivity).supportFragmentManager
         } else {
            parentFragment.childFragmentManager
         }
         val fragmentTransaction = fragmentManager.beginTransaction()
         if (pageSnippet.isSingleSnippet) {
            fragmentTransaction.replace(fragmentContainer.id, fragment, "SINGLE_HTML_SNIPPET_FRAGMENT")
            fragmentTransaction.commitAllowingStateLoss()
         } else {
            fragmentTransaction.replace(fragmentContainer.id, fragment)
            fragmentTransaction.commitAllowingStateLoss()
         }
         return fragmentContainer
      }
   }
}
