/*
 * Shows a ZML page inside a fragment. It works out which component to show, loads its page through
 * ZMLPageViewModel and builds the views with ZMLPageBuilder and ZMLHelperImpl. Observers
 * registered in onCreateView rebuild the layout on each page emission and also handle custom
 * function responses, related element refreshes and other app section fetches. buildPageLayout
 * picks one of four shapes: replace the whole fragment with an HTML page, host a single embed
 * fragment, show one HTML snippet view, or add the full builder view. After a build, a coroutine
 * polls until embedded components report loaded, then dispatches the loaded state. On the initial
 * load it also runs the open URL action.
 */
package com.zoho.creator.ui.page

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCCustomFunctionResponse
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CustomLinearLayout
import com.zoho.creator.ui.base.CustomSwipeRefreshLayout
import com.zoho.creator.ui.base.FontScaleChangeHelper
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCommonCoroutineCallbackHandling
import com.zoho.creator.ui.base.ZCComponentBaseFragment
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.interfaces.RelatedElementRefreshHelper
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.base.parentFragmentManagerIfAdded
import com.zoho.creator.ui.page.ar.ARViewerInterface
import com.zoho.creator.ui.page.container.PageFragmentActivityContainerUIHelper
import com.zoho.creator.ui.page.container.PageFragmentContainerUIHelper
import com.zoho.creator.ui.page.container.PageFragmentEmbedContainerUIHelper
import com.zoho.creator.ui.page.interfaces.HtmlSnippetPullToRefreshActionHelper
import com.zoho.creator.ui.page.viewmodel.PageViewModelFactory
import com.zoho.creator.ui.page.viewmodel.ZMLPageViewModel
import com.zoho.creator.zml.android.ZMLBuilderProperties
import com.zoho.creator.zml.android.ZMLPageBuilder
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.PageEmbed
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.model.ZMLPage
import com.zoho.creator.zml.android.ui.VirtualLayout
import com.zoho.creator.zml.android.ui.ZMLElementLayout
import com.zoho.creator.zml.android.util.CustomFrameLayout
import com.zoho.creator.zml.android.util.CustomNestedScrollView
import com.zoho.creator.zml.android.util.IView
import com.zoho.creator.zml.android.util.ZMLException
import com.zoho.creator.zml.android.util.ZMLUtil

import kotlinx.coroutines.delay

/**
 * Page fragment that also acts as the related element refresh helper, the keyboard visibility
 * listener, the font scale change helper and the pull-to-refresh helper for child HTML snippet
 * fragments. Most lateinit fields are set only when onCreateView finds a component. Methods that
 * touch mHelper, mBuilder or swipeRefreshLayout therefore rely on that path having run.
 */
open class ZMLPageFragment : PageBaseFragment<PageCustomProperties>() , RelatedElementRefreshHelper , SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener,FontScaleChangeHelper, HtmlSnippetPullToRefreshActionHelper{

    /**
     * Set at the end of buildPageLayout to true for pages freshly fetched and false for cached
     * rebuilds. executePendingOpenUrlAction consumes it once, so the open URLs run at most once
     * per fresh load.
     */
    private var isOpenUrlActionPending = false
    private lateinit var fragmentView: View
    private lateinit var mHelper: ZMLHelperImpl
    private lateinit var mBuilder: ZMLPageBuilder
    private lateinit var zmlLayoutContainer: LinearLayout
    /**
     * Current root of the built page, or null before the first build. It can be a scroll view, a
     * single-snippet wrapper or the print/PDF wrapper around an embed. Printing and related
     * element refreshes search inside it.
     */
    private var zmlLayout: ViewGroup? = null
    /**
     * True while the page shows one HTML snippet as its only content. A later pull-to-refresh then
     * refreshes that snippet in place instead of rebuilding the layout.
     */
    private var isSingleSnippetPage = false
    private lateinit var swipeRefreshLayout: CustomSwipeRefreshLayout
    /**
     * Kept across view recreations once created, because onCreateView only creates it when it is
     * still null.
     */
    private var fragmentContainerUIImpl: PageFragmentContainerUIHelper? = null
    private var openUrlInterceptor : PageOpenUrlInterceptor? = null
    /**
     * Created lazily by addARViewerWidget. Cleared, after each viewer's onCleared, on every full
     * rebuild in buildPageLayout.
     */
    private var arViewerWidgets: ArrayList<ARViewerInterface>? = null
    private lateinit var backToTopLayout: LinearLayout
    private var isKeyboardVisible = false
    /**
     * Container passed to onCreateView. Its id is the target when an embed or HTML page replaces
     * this fragment in the parent fragment manager; an id of -1 rules that replacement out.
     */
    private var fragmentContainerView: ViewGroup? = null
    lateinit var viewModel: ZMLPageViewModel
    /**
     * Rebuilds the layout on every page emission. isInitialLoadingDone is flipped only after the
     * first build, so that build still sees it as false and passes isInitialLoad = true to the
     * loaded-event dispatch. Page event listeners are notified once per view model.
     */
    private val pageObserver = Observer<ZMLPage> { page ->
        buildPageLayout(page,false)
        if (viewModel.isInitialLoadingDone.not()) {
            viewModel.isInitialLoadingDone = true
            ZCPageDelegate.pageEventListeners.forEach {
                it.onPageLoaded(
                    this@ZMLPageFragment.mActivity,
                    viewModel.zcComponent
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called and the container helper can add the print and
        // PDF items.
        setHasOptionsMenu(true)
        // The view model is created directly from the factory rather than through a
        // ViewModelProvider, so each onCreate gets a new instance.
        viewModel = PageViewModelFactory(mActivity.application).create(ZMLPageViewModel::class.java)
        openUrlInterceptor = PageOpenUrlInterceptor(this@ZMLPageFragment.mActivity , this@ZMLPageFragment , viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentContainerView = container
        // Inflated without attaching; the fragment manager attaches the returned view.
        fragmentView = inflater.inflate(R.layout.layout_zmlpage_fragment, fragmentContainerView, false)
        zmlLayoutContainer = fragmentView.findViewById(R.id.zmlLayoutContainer)
        swipeRefreshLayout =
            fragmentView.findViewById(R.id.swipeRefreshLayout)
        backToTopLayout = fragmentView.findViewById(R.id.back_to_top_layout)
        // Must come before resolveCustomProperties, which asks this helper for the properties.
        fragmentContainerUIImpl = fragmentContainerUIImpl ?: provideFragmentContainerUIHelperImpl()
        customProperties = resolveCustomProperties()
        // Component lookup order: componentToLoad, then the parcelable saved in
        // onSaveInstanceState, then ZOHOCreator.currentComponent. If none is found, only the
        // inflated view is returned and no builder, observers or fetch are set up.
        if (viewModel.isInitialzied.not()) {
            val savedComponent = componentToLoad ?: getComponentFromSavedState(savedInstanceState) ?: ZOHOCreator.currentComponent
            if (savedComponent != null)
                viewModel.setPageComponent(savedComponent)
            else
                return fragmentView
        }
        // Guards the case where setPageComponent did not leave the view model initialized.
        if (viewModel.isInitialzied.not()) {
            return fragmentView
        }
        mHelper = ZMLHelperImpl(this@ZMLPageFragment.mActivity, viewModel.zcComponent, this@ZMLPageFragment)
        val properties = ZMLBuilderProperties()
        properties.linkTextColor = ZCBaseUtil.getThemeColor(this@ZMLPageFragment.mActivity)
        mBuilder = ZMLPageBuilder(mActivity, properties)
        mBuilder.setZMLHelper(mHelper)
        // Embedded pages do not register as the font scale helper for their view tree, so only
        // non-embedded pages rebuild on font scale changes.
        if (!isEmbedPage)
            fragmentView.setTag(R.id.fontScaleHelper,this)
        // Makes the window resize for the keyboard. The soft keyboard callbacks and the
        // back-to-top hiding depend on that resize.
        mActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        fragmentContainerUIImpl?.onFragmentViewCreated(fragmentView, fragmentContainerView)
        fragmentContainerUIImpl?.configureTitleView(fragmentView,viewModel.zcComponent)
        // Keyboard visibility is only tracked when the layout's root is the keyboard-aware layout;
        // otherwise isKeyboardVisible stays false.
        if (fragmentView is SoftKeyboardHandledLinearLayout) {
            (fragmentView as SoftKeyboardHandledLinearLayout).setOnSoftKeyboardVisibilityChangeListener(this)
        }

        // Pull-to-refresh starts disabled. buildPageLayout enables it through
        // setPullToRefreshEnabled only when the page is a scroll view with content.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(swipeRefreshLayout.context, R.color.page_swiperefresh_bgcolor))
        swipeRefreshLayout.setColorSchemeColors(ZCBaseUtilKt.getThemeTextColor(mActivity))
        swipeRefreshLayout.setOnRefreshListener {
            // refresh(true) keeps the current views in place while the page is fetched.
            // buildPageLayout then reads isRefreshing to tell a pull-to-refresh rebuild from a
            // normal one.
            swipeRefreshLayout.isRefreshing = true
            refresh(true)
        }
        backToTopLayout.setOnClickListener { _ ->
            val currentInnerLayout = zmlLayout
            if (currentInnerLayout is CustomNestedScrollView) {
                // fling(0) stops any ongoing fling first, so the smooth scroll to the top is not
                // overridden by leftover momentum.
                currentInnerLayout.fling(0)
                currentInnerLayout.smoothScrollTo(0, 0)
            }
        }
        registerObservers()
        // A page already held by the view model, for example after a configuration change, is
        // rebuilt as cached without a fetch. Otherwise a fetch starts with the component-specific
        // loading UI.
        viewModel.zmlPage.value?.let {
            buildPageLayout(it, true)
        } ?: fetchZMLPage(false,true)
        return fragmentView
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // Gives HTML snippet child fragments this fragment as their pull-to-refresh helper, so
        // they can enable, disable and complete the swipe refresh.
        if (childFragment is HTMLPageFragment) {
            childFragment.pullToRefreshActionHelper = this
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (viewModel.isComponentAvailable())
            // The "Saved Component" key must match the one read in getComponentFromSavedState.
            outState.putParcelable("Saved Component",  viewModel.zcComponent)
    }

    private fun getComponentFromSavedState(savedInstanceState: Bundle?) : ZCComponent? {
        return savedInstanceState?.getParcelable("Saved Component")
    }

    /**
     * Open so subclasses can supply another container helper. For container types other than the
     * default activity and embed ones it returns null, which leaves title and menu setup undone
     * and falls back to default custom properties.
     */
    protected open fun provideFragmentContainerUIHelperImpl(): PageFragmentContainerUIHelper? {
        val containerViewType = viewContainer.type
        return when (containerViewType) {
            ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER -> PageFragmentActivityContainerUIHelper(this@ZMLPageFragment.mActivity)
            ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER -> {
                PageFragmentEmbedContainerUIHelper(
                    this@ZMLPageFragment.mActivity
                )
            }
            else -> null
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Only the print and PDF items are handled; any other item returns false. With no built
        // layout every item returns false.
        if (zmlLayout != null) {
            if (menuItem.itemId != R.id.zml_page_print) {
                if (menuItem.itemId == R.id.zml_page_pdf) {
                } else {
                    return false
                }
            }
            try {
                ZOHOCreator.addJAnalyticsEvent(10005)
                // A single HTML snippet page prints through its HTMLPageFragment, using the item
                // title or "print" as the job name. Other pages print the view tagged "ZML-Layout"
                // through the builder, with a not-supported message picked per item.
                if (childFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") is HTMLPageFragment) {
                    if (childFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") as HTMLPageFragment? != null) (childFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") as HTMLPageFragment).doHtmlContentPrint(
                        menuItem.title?.toString() ?: "print",
                        null
                    )
                } else {
                    val context = mActivity.primaryBaseContext
                    val v = zmlLayout!!.findViewWithTag<View>("ZML-Layout")
                    val notSupportedMessage = getString(if (menuItem.itemId == R.id.zml_page_print) R.string.permissions_errormessage_printnotsupported else R.string.permissions_errormessage_pdfnotsupported)
                    mBuilder.printPage(context, v, null, notSupportedMessage, viewModel.zcComponent.componentName)
                }
            } catch (exception: ZMLException) {
                exception.printStackTrace()
            }
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        // The container helper builds the menu only once a page is loaded, since the items depend
        // on the page.
        viewModel.zmlPage.value?.let {
            fragmentContainerUIImpl?.onCreateOptionsMenu(menu,menuInflater,viewModel.zcComponent,it,fragmentView)
        }
    }

    private fun resolveCustomProperties() : PageCustomProperties {
        return fragmentContainerUIImpl?.getCustomProperties() ?: PageCustomProperties(mActivity)
    }

    private fun registerObservers() {
        // Only errors with action ID 999 are turned into a failed component-loaded dispatch;
        // loading and success need no handling here.
        ZCBaseUtilKt.initViewModel(mActivity, viewModel,fragmentView,object :
            ZCCommonCoroutineCallbackHandling{
            override fun onLoading(asyncProps: AsyncProperties) {
            }

            override fun onError(asyncProps: AsyncProperties, exception: ZCException) {
                if (asyncProps.actionID == 999) {
                    dispatchComponentLoadedState(mActivity, null, exception, true)
                }
            }

            override fun onSuccess(asyncProps: AsyncProperties) {
            }

        },viewLifecycleOwner)
        viewModel.zmlPage.observe(viewLifecycleOwner,pageObserver)
        // Three cases. With info messages, the actions run from the info handling callback and any
        // success message is shown alongside. With only a success message, the actions run when
        // the dialog's neutral button is tapped, which also dismisses it. With neither, the
        // actions run at once.
        viewModel.customFunctionEvent.observerEvent(viewLifecycleOwner) { scriptResponse ->
            if (scriptResponse == null)
                return@observerEvent
            if (scriptResponse.infoMsg.isNotEmpty()) {
                ZCBaseUtil.handleInfoValues(mActivity, scriptResponse.infoMsg) { _ ->
                    this@ZMLPageFragment.performActionsForZMLFunction(scriptResponse)
                }
                if (!scriptResponse.successMessage.isEmpty()) {
                    ZCBaseUtil.showAlertDialog(mActivity, scriptResponse.successMessage, "")
                }
            } else if (!scriptResponse.successMessage.isEmpty()) {
                ZCBaseUtil.showAlertDialog(mActivity, scriptResponse.successMessage, "").apply {
                    ZCBaseUtil.getAlertDialogButton(this, DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
                        this@ZMLPageFragment.performActionsForZMLFunction(scriptResponse)
                        this.dismiss()
                    }
                }
            } else {
                this@ZMLPageFragment.performActionsForZMLFunction(scriptResponse)
            }
        }
        viewModel.releatedElementRefreshEvent.observerEvent(viewLifecycleOwner) { relatedElementRefreshAction ->
            if (relatedElementRefreshAction == null)
                return@observerEvent
            // Skipped when no layout is built, so a related element result that arrives before the
            // first build or after a teardown is dropped.
            zmlLayout?.let {
                mBuilder.doPostActionsForRelatedElementRefresh(relatedElementRefreshAction.zmlPage,it,
                        relatedElementRefreshAction.relatedElements,
                        relatedElementRefreshAction.isErrorOccurred)
            }
        }
        // The pair holds the target in first and the fetched sections in second; nothing is set
        // when the sections are null.
        viewModel.otherAppSectionFetchEvent.observerEvent(viewLifecycleOwner) {
            val sections = it.second
            if (sections != null) {
                ZCBaseUtil.setCurrentComponentForOpenUrlOtherApps(
                    sections,
                    mActivity,
                    it.first
                )
            }
        }
    }

    private fun fetchZMLPage(isPullToRefresh: Boolean,showSpecificLoading: Boolean) {
        val asyncProps = asyncProperties(viewModel, FetchZMLPageAsyncProperties(isPullToRefresh, this@ZMLPageFragment))
        if (showSpecificLoading)
            // The specific loading UI is only shown for the first fetch; refreshes pass false.
            ZCComponentUtil.customizeLoadingUIForComponent(fragmentView,viewModel.zcComponent,asyncProps)
        viewModel.fetchZMLPage(asyncProps)
    }

    private fun buildPageLayout(zmlPage: ZMLPage, isFromCache: Boolean) {
        // Read before anything else, because onPullToRefreshActionCompleted below clears
        // isRefreshing. The rest of the method needs the value from the start.
        val isPullToRefreshInProgress = swipeRefreshLayout.isRefreshing
        if (!isEmbedPage)
            resetEmbedViewIndex()
        if (isPullToRefreshInProgress) {
            // Web views are torn down before a pull-to-refresh rebuild so the old snippets do not
            // outlive their layout.
            destroyWebViews()
        }
        // A pull-to-refresh on a single snippet page refreshes the existing HTML fragment in place
        // and returns. Fresh results also run the open URL tasks. The loaded-event dispatch and
        // the pending flag update are skipped on this path.
        if (isSingleSnippetPage && isPullToRefreshInProgress) {
            val pageSnippet = ZMLUtil.getSingleSnippet(zmlPage)
            if (pageSnippet != null) {
                if (childFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") is HTMLPageFragment) {
                    val htmlPageFragment = childFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") as HTMLPageFragment?
                    htmlPageFragment?.refreshSingleSnippet(pageSnippet, true)
                    if (!isFromCache) {
                        executeOpenUrlTasks()
                    }
                    return
                }
                if (isPullToRefreshInProgress) {
                    onPullToRefreshActionCompleted()
                }
                return
            }
        }
        if (isPullToRefreshInProgress) {
            onPullToRefreshActionCompleted()
        }
        // Reset here and set again only if this build produces a single snippet view.
        isSingleSnippetPage = false
        fragmentContainerUIImpl?.configureTitleView(fragmentView,viewModel.zcComponent)
        arViewerWidgets?.let {
            for(arViewerInterface in it){
                arViewerInterface.onCleared()
            }
            it.clear()
        }
        // Old page views are removed before the new root is added, so the container never holds
        // two page roots.
        removeViewFromZMLLayoutContainer()
        val singleElementInstance = ZMLUtil.getSingleElementInstance(zmlPage)
        // An HTML page snippet as the sole element replaces this whole fragment in the parent
        // fragment manager. That needs a container with a real id. The method returns before the
        // loaded dispatch, which becomes the new fragment's job.
        if (singleElementInstance is PageSnippet && singleElementInstance.isHtmlPage && (fragmentContainerView != null && fragmentContainerView!!.id != -1)) {
            val wrapperFragment = HTMLPageFragment.getHtmlSnippetFragment(
                singleElementInstance,
                null
            )
            parentFragmentManagerIfAdded?.beginTransaction()?.apply {
                replace(fragmentContainerView!!.id, wrapperFragment)
                commitAllowingStateLoss()
            }
            return
        }
        // Snippet type 101 is an analytics snippet, 100 an HTML snippet
        val embedFragment: Fragment? = if (singleElementInstance == null) null else
            if (singleElementInstance is PageSnippet && singleElementInstance.type == 101) {
                mHelper.getEmbedModelFromURL((singleElementInstance as PageSnippet).url)?.let {
                    mHelper.getEmbedFragment(it)
                }
            } else {
                if (singleElementInstance is PageEmbed) {
                    mHelper.getEmbedFragment(singleElementInstance)
                } else {
                    null
                }
            }
        // An embed fragment is hosted when the container id is not -1, and when either a container
        // exists or print/PDF is enabled. Example: container null and print enabled gives the
        // wrapper path below. Container with id 5 and both disabled replaces the container.
        // Container null and both disabled falls through to the later branches.
        if (embedFragment != null && (fragmentContainerView == null || fragmentContainerView!!.id != -1) && (fragmentContainerView != null || zmlPage.isPdfEnabled || zmlPage.isPrintEnabled)) {
            // With print or PDF enabled, the embed goes into a frame inside a layout tagged
            // "ZML-Layout" that becomes zmlLayout. onOptionsItemSelected finds that tag when
            // printing. The fragment's own views are all removed first.
            if (zmlPage.isPdfEnabled || zmlPage.isPrintEnabled) {
                val innerLayout = ZMLElementLayout(mActivity)
                innerLayout.id = R.id.pageRootView
                innerLayout.layoutParams = VirtualLayout.VirtualLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                innerLayout.tag = "ZML-Layout"
                (fragmentView as ViewGroup).removeAllViews()
                (fragmentView as ViewGroup).addView(innerLayout)
                val frameLayout = CustomFrameLayout(mActivity)
                frameLayout.layoutParams = VirtualLayout.VirtualLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                frameLayout.id = R.id.embed_container_id
                innerLayout.addView(frameLayout as IView)
                zmlLayout = innerLayout
                parentFragmentManagerIfAdded?.beginTransaction()?.apply {
                    replace(frameLayout.id,embedFragment)
                    commitAllowingStateLoss()
                }

            } else {
                parentFragmentManagerIfAdded?.beginTransaction()?.apply {
                    replace(fragmentContainerView!!.id, embedFragment)
                    commitAllowingStateLoss()
                }
            }
        } else if (singleElementInstance != null && singleElementInstance is PageSnippet && (singleElementInstance.type == 100
                        || (singleElementInstance.type == 101 && mHelper.getEmbedModelFromURL(singleElementInstance.url) == null))) {
            isSingleSnippetPage = true
            zmlLayout = getSingleHtmlSnippetView(zmlPage, singleElementInstance)
            zmlLayoutContainer.addView(zmlLayout)
            // Pull-to-refresh and back-to-top are turned off for a single snippet view. The
            // snippet fragment can turn pull-to-refresh back on through the helper interface.
            swipeRefreshLayout.isEnabled = false
            backToTopLayout.visibility = View.GONE
        } else {
            val rootView = mBuilder.getPageView(zmlPage) as ViewGroup
            rootView.clipToPadding = false
            // The bottom padding of 32dp for card pages and 48dp otherwise keeps the last element
            // clear of overlays. clipToPadding = false lets content scroll through that padding.
            if (zmlPage.displayType == "card") {
                rootView.setPadding(
                    0,
                    0,
                    0,
                    ZCBaseUtil.dp2px(32, mActivity)
                )
            } else {
                rootView.setPadding(
                    0,
                    0,
                    0,
                    ZCBaseUtil.dp2px(48, mActivity)
                )
            }
            zmlLayout = rootView
            if (zmlLayout is CustomNestedScrollView) {
                // Only a scroll view with content gets the scroll listener and pull-to-refresh.
                // Back-to-top starts hidden; the listener shows it as the user scrolls.
                if ((zmlLayout as CustomNestedScrollView).getChildAt(0) != null) {
                    (zmlLayout as CustomNestedScrollView).isNeedToAvoidHorizontalScroll = true
                    (zmlLayout as CustomNestedScrollView).onScrollListener = BuildPageLayoutScrollListener(zmlLayout, this@ZMLPageFragment)
                    setVisibilityForBackToTopLayout(false)
                    setPullToRefreshEnabled(true)
                }
            }
            // AR viewers registered during the page build get a layout listener on the new root.
            if (!arViewerWidgets.isNullOrEmpty()) {
                rootView?.addOnLayoutChangeListener(BuildPageLayoutLayoutChangeListener(rootView,this@ZMLPageFragment))
            }
            zmlLayoutContainer.addView(zmlLayout)
            // Keeps the back-to-top button above the newly added page view.
            backToTopLayout.bringToFront()
        }
        // Rebuilds the options menu, because the print and PDF items depend on the page just
        // built.
        mActivity.invalidateOptionsMenu()
        isOpenUrlActionPending = !isFromCache
        // The page counts as initially loaded while isInitialLoadingDone is still false. That only
        // holds for the first build from pageObserver.
        waitAndCheckEmbedComponentStateAndDispatchPageLoadedEvent(viewModel.zcComponent,!viewModel.isInitialLoadingDone)
    }

    private fun waitAndCheckEmbedComponentStateAndDispatchPageLoadedEvent(zcComponent: ZCComponent,isInitialLoad: Boolean) {
        // launchWhenResumed pauses the coroutine while the fragment is not resumed. Each 250ms
        // check that finds embeds still loading launches another delayed check, so the dispatch
        // waits until every embed reports loaded.
        lifecycleScope.launchWhenResumed {
            delay(250L)
            checkEmbedComponentStateAndDispatchPageLoadedEvent(zcComponent,isInitialLoad)
        }
    }

    private fun checkEmbedComponentStateAndDispatchPageLoadedEvent(zcComponent: ZCComponent,isInitialLoad: Boolean) {
        if (isEmbedComponentsLoaded()) {
            onPageLoaded(zcComponent,isInitialLoad)
        } else {
            waitAndCheckEmbedComponentStateAndDispatchPageLoadedEvent(zcComponent,isInitialLoad)
        }
    }

    private fun onPageLoaded(zcComponent: ZCComponent,isInitialLoad: Boolean) {
        dispatchComponentLoadedState(mActivity, zcComponent, null, isInitialLoad)
        // The on-load open URL action runs only for the first build, not for refreshes or font
        // scale rebuilds.
        if (isInitialLoad)
            checkandExecuteOnLoadOpenUrlAction()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, viewComponentData: Intent?) {
        // Without an attached activity or a loaded component, the hosting activity is finished
        // instead.
        if (activity != null && viewModel.isComponentAvailable()) {
            // Handlers run in order: the container's interceptor, then page script actions, and
            // each can consume the result. Request codes 27 and 2701 restore the current component
            // before super, so the default handling works on this page's component.
            if (fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, viewComponentData) == true) return
            if (ZCPageUtil.handleScriptActionsInPage(mActivity, this@ZMLPageFragment, requestCode, resultCode, viewComponentData, viewModel.zcComponent)) return
            if (requestCode == 27 || requestCode == 2701) {
                ZOHOCreator.currentComponent = viewModel.zcComponent
            }
            super.onActivityResult(requestCode, resultCode, viewComponentData)
            // A script refresh action reloads the page. A PRINT_OPEN_URL extra opens that URL in a
            // new window. A successful 2701 result whose "backNavigation" is "refresh" also
            // reloads.
            if (isScriptRefreshActionPerformed(viewComponentData)) {
                ZOHOCreator.currentComponent = viewModel.zcComponent
                refresh()
            } else if (viewComponentData != null && viewComponentData.hasExtra("PRINT_OPEN_URL")) {
                ZCBaseUtil.openUrl(viewComponentData.getStringExtra("PRINT_OPEN_URL"), mActivity, this@ZMLPageFragment, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 27, null)
            } else if (requestCode == 2701 && resultCode == Activity.RESULT_OK && viewComponentData != null) {
                val backNagivation = viewComponentData.getStringExtra("backNavigation")
                if (backNagivation != null && backNagivation == "refresh") {
                    refresh()
                }
            }
        } else {
            mActivity.finish()
        }
    }

    fun refresh(isPullToRefresh: Boolean = false) {
        // A normal refresh clears the page views at once. A pull-to-refresh keeps them visible
        // until buildPageLayout replaces them.
        if (!isPullToRefresh)
            removeViewFromZMLLayoutContainer()
        fetchZMLPage(isPullToRefresh,false)
    }

    fun executeCustomFunction(pageAction: PageAction) {
        // The result arrives through customFunctionEvent, observed in registerObservers.
        val asyncProps = asyncProperties(viewModel, ExecuteCustomFunctionAsyncProperties)
        viewModel.executeCustomFunction(pageAction, asyncProps)
    }

    fun setOpenUrlListInComp(openURLActionList: List<ZCOpenUrl>?) {
        (viewModel.zcComponent).addOpenUrlList(openURLActionList)
    }

    override fun getFragmentView() = fragmentView

    override fun interceptBackPressed(): Boolean {
        // Back presses go to child fragments first; the result tells whether one of them consumed
        // it.
        return super.dispatchOnBackPressedToChilds()
    }

    override fun interceptEmbedFragmentOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Embedded fragments whose result asks for a script refresh reload the whole page, and the
        // result counts as consumed.
        if (isScriptRefreshActionPerformed(data)) {
            refresh()
            return true
        }
        return false
    }

    override fun requestParentToDisallowInterceptTouchEvent(disallow: Boolean) {
        // Children can block the swipe gesture while they scroll. It is re-enabled only if the
        // page allows pull-to-refresh at all.
        swipeRefreshLayout.isEnabled = customProperties.isPullToRefreshEnabled && !disallow
    }

    override fun reloadComponent() {
        ZOHOCreator.currentComponent = viewModel.zcComponent
        refresh()
    }

    override fun refreshRelatedElementsIfAvailableInPage(fragment: ZCComponentBaseFragment<*>, zcComponent: ZCComponent): Boolean {
        // The link name depends on the type: a form uses its own link name, a report uses its base
        // form's, anything else uses an empty string. Example: saving a record in form "orders"
        // refreshes page elements tied to "orders" in the same app.
        val relatedFormLinkName = if (ZCComponentType.FORM === zcComponent.type) zcComponent.componentLinkName else if(zcComponent is ZCReport) zcComponent.baseFormLinkName else ""

        val view = zmlLayout
        val page = viewModel.zmlPage.value
        val relatedElements: List<RelatedElement>? = page?.getRelatedElements(zcComponent.appOwner, zcComponent.appLinkName, relatedFormLinkName)
        // Returns true only when a layout exists and matching elements were found. The builder
        // prepares those elements, then the view model fetches fresh data. The result comes back
        // through releatedElementRefreshEvent.
        if (view != null && !relatedElements.isNullOrEmpty()) {
            mBuilder.doPreActionsForRelatedElementRefresh(view, relatedElements, fragment)
            val asyncProps = asyncProperties(viewModel, RefreshRelatedElementsAsyncProperties)
            viewModel.fetchUpdatedDataForRelatedElements(relatedElements.toMutableList(), asyncProps)

            return true
        }

        return false
    }

    override fun onSoftKeyboardShow() {
        isKeyboardVisible = true
        // The back-to-top button is hidden while the keyboard shows. It is not restored on hide;
        // the next scroll update decides.
        setVisibilityForBackToTopLayout(false)
    }

    override fun onSoftKeyboardHide() {
        isKeyboardVisible = false
    }

    fun isAutoScrollingEnabledForEmbedReport(): Boolean {
        viewModel.zmlPage.value?.let {
            val singleElementInstance = ZMLUtil.getSingleElementInstance(it)
            // True when the sole element is an embedded report or a type 101 snippet; false for
            // every other page, including pages with no page loaded.
            if (singleElementInstance is PageEmbed) {
                return singleElementInstance.type == "report"
            } else if (singleElementInstance is PageSnippet) {
                return singleElementInstance.type == 101
            }
        }
        return false
    }

    override fun isHtmlSnippetRefreshAllowed(htmlSnippet: PageSnippet): Boolean {
        // HTML snippets may refresh only when the page allows pull-to-refresh and the snippet is
        // the single one on the page.
        return customProperties.isPullToRefreshEnabled && htmlSnippet.isSingleSnippet
    }

    override fun setPullToRefreshEnabled(enabled: Boolean) {
        swipeRefreshLayout.isEnabled = customProperties.isPullToRefreshEnabled && enabled
    }

    override fun onPullToRefreshActionCompleted() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun isCardLayout() : Boolean {
        return viewModel.zmlPage.value?.displayType == "card"
    }

    /**
     * Builds a vertical root tagged "ZML-Layout" so printing can find it. With a title, the web
     * view goes into a nested layout under the title view; otherwise the root holds it directly.
     * The inner container id is set in both cases.
     */
    private fun getSingleHtmlSnippetView(zmlPage: ZMLPage, innerSingleSnippet: PageSnippet): ViewGroup {
        val rootLayout =  CustomLinearLayout(mActivity).apply {
            tag = "ZML-Layout"
            orientation = LinearLayout.VERTICAL
        }
        var parentForWebView : CustomLinearLayout = rootLayout
        var titleView: View? = null

        if (innerSingleSnippet.title != null) {
            titleView = mBuilder.getElementTitleView(zmlPage, innerSingleSnippet)
            rootLayout.addView(titleView)
            parentForWebView = CustomLinearLayout(mActivity).apply {
                orientation = LinearLayout.VERTICAL
            }
            rootLayout.addView(parentForWebView)
            rootLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        parentForWebView.id = R.id.zml_page_single_snippet_container

        val defaultMargin = ZCBaseUtil.dp2px(
            8,
            mActivity
        )
        val elementHeight: Int
        // A type 101 snippet uses its declared height only when that height fits. Example:
        // measured height 1200px on a card page with an 8dp margin of 24px leaves 1152. A 150px
        // title leaves 1002. A height of 800 is applied, while 1100 or an unparsed -1 keeps
        // MATCH_PARENT.
        if(innerSingleSnippet.type == 101) {
            elementHeight = ZMLUtil.stringToPX(innerSingleSnippet.height, -1)
            var maxAllowedHeight = if(isCardLayout()) (fragmentView.measuredHeight - (defaultMargin * 2)) else fragmentView.measuredHeight

            if(titleView != null) {
                titleView.measure(0,0)
                maxAllowedHeight -= titleView.measuredHeight
            }

            if(elementHeight in 1..maxAllowedHeight) {
                layoutParams.height = elementHeight
            }
        }

        // Card pages get the snippet inset by the default margin, raised, rounded and white. The
        // top margin is dropped when a title sits above it.
        if(isCardLayout()) {
            layoutParams.setMargins(defaultMargin,
                if(innerSingleSnippet.title != null) 0 else defaultMargin,
                defaultMargin,defaultMargin)
            ViewCompat.setElevation(parentForWebView, ZCBaseUtil.dp2px(2,mActivity).toFloat())
            parentForWebView.setCornerRadius(ZCBaseUtil.dp2px(3, mActivity))
            parentForWebView.setBackgroundColor(Color.WHITE)
        }

        // The page background is painted behind the card or title so it shows around the snippet.
        if(isCardLayout() || innerSingleSnippet.title != null) {
            fragmentView.setBackgroundColor(zmlPage.bgColor)
        }

        parentForWebView.setLayoutParams(layoutParams)
        parentForWebView.addView(mHelper.getHTMLSnippetView(innerSingleSnippet, 1000))
        return rootLayout
    }

    private fun removeViewFromZMLLayoutContainer() {
        // The first child of the container is always kept; only the page views after it are
        // removed.
        zmlLayoutContainer.removeViewsInLayout(1, zmlLayoutContainer.childCount - 1)
    }

    internal fun setVisibilityForBackToTopLayout(requestViewVisible: Boolean) {
        // When the scroll-to-top option is off, the button is forced hidden whatever the request.
        // Otherwise it shows only when requested and the keyboard is hidden.
        if (!customProperties.isScrollToTopOptionEnabled) {
            backToTopLayout.visibility = View.GONE
            return
        }
        if (requestViewVisible && !isKeyboardVisible) {
            if (requestViewVisible && backToTopLayout.visibility == View.GONE) {
                backToTopLayout.visibility = View.VISIBLE
            }
        } else {
            backToTopLayout.visibility = View.GONE
        }
    }

    private fun performActionsForZMLFunction(scriptResponse: ZCCustomFunctionResponse) {
        val openUrlVal = scriptResponse.openUrlValue
        // Only the script's open URL is acted on. 2701 is the request code that onActivityResult
        // checks for the back navigation refresh.
        if (!openUrlVal.isEmpty()) {
            ZCBaseUtil.openUrl(openUrlVal, mActivity, null, scriptResponse.openUrlWindowType, scriptResponse.openUrlIframeName, 2701, false, null, true, this@ZMLPageFragment, null, false)
        }
    }

    override fun executePendingOpenUrlAction() {
        // One-shot: the flag is cleared before running, so repeated calls after one load do
        // nothing. Child pages get their pending URLs in the same pass.
        if (isOpenUrlActionPending) {
            isOpenUrlActionPending = false
            executeOpenUrlTasks()
            executePendingOpenUrlsInChildPages()
        }
    }

    private fun executeOpenUrlTasks() {
        // The component's URLs come first, then the client task's. Nothing opens when both lists
        // are empty.
        val openUrlList: MutableList<ZCOpenUrl> = ArrayList()
        val clientTask = viewModel.zcClientTask
        if (!(viewModel.zcComponent).openUrlList.isEmpty()) {
            openUrlList.addAll((viewModel.zcComponent).openUrlList)
        }
        if (clientTask != null && !clientTask.openUrls.isEmpty()) {
            openUrlList.addAll(clientTask.openUrls)
        }
        if (openUrlList.size > 0) {
            ZCBaseUtil.openUrl("", mActivity, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 27, false, null, true, this@ZMLPageFragment, openUrlList, false)
        }
    }

    override fun onFontScaleChanged(
        parentViewForCurrentNodeTree: View,
        oldFontScaleFactor: Float,
        newFontScaleFactor: Float
    ) {
        // The layout is rebuilt from the current page as cached. This also leaves
        // isOpenUrlActionPending false, so a font change never triggers the open URLs.
        viewModel.zmlPage.value?.let {
            buildPageLayout(it, true)
        }
    }

    override fun onDestroyView() {
        // Removes the helper tag set in onCreateView so the old view tree no longer points at this
        // fragment.
        fragmentView.setTag(R.id.fontScaleHelper,null)
       super.onDestroyView()
    }

    fun addARViewerWidget(arViewerInterface: ARViewerInterface) {
        // The list is created on first use. A viewer already in it, by equality, is not added
        // twice.
        if (arViewerWidgets == null) {
            arViewerWidgets = ArrayList()
        }
        if (arViewerWidgets?.contains(arViewerInterface) == false) {
            arViewerWidgets!!.add(arViewerInterface)
        }
    }

    override fun onARCameraStarted(originViewer: ARViewerInterface) {
        // Every other registered viewer is told the origin viewer started its camera, and can
        // react to it; the origin itself is skipped.
        arViewerWidgets?.let {
            for(article in it) {
                if (originViewer != article) {
                    article.onARCameraStarted(originViewer)
                }
            }
        }
        super.onARCameraStarted(originViewer)
    }

    internal fun checkAndStartARMarkerScanIfRequired() {
        // Nothing is done when the fragment is not attached to a host.
        if (host == null)
            return
        if (!arViewerWidgets.isNullOrEmpty()) {
            // No marker scan is started when any viewer takes direct input
            val targetDirectInputViewer = arViewerWidgets?.let { augmentedArticle ->
                var tempMarkerScanViewer: ARViewerInterface? = null
                for(article in augmentedArticle) {
                    if (article.hasDirectInput()) {
                        return@let null
                    }
                    if (tempMarkerScanViewer == null && article.hasMarkerInput()) {
                        tempMarkerScanViewer = article
                    }
                }
                return@let tempMarkerScanViewer
            }
            // A scan is started only when no other viewer in the root page is active and the
            // candidate's content view overlaps the visible content area on screen.
            if (targetDirectInputViewer != null) {
                val rootPage = getRootPage(this)
                if (rootPage != null && rootPage.getCurrentARViewer(this, true) == null) {
                    val view = targetDirectInputViewer.getARContentView()
                    val parentLayout = mActivity.findViewById<View>(android.R.id.content)
                    if (view != null && parentLayout != null) {
                        val parentRect = Rect()
                        val indexWidgetRect = Rect()
                        parentLayout.getGlobalVisibleRect(parentRect)
                        view.getGlobalVisibleRect(indexWidgetRect)
                        if (Rect.intersects(parentRect, indexWidgetRect)) {
                            targetDirectInputViewer.startMarkerScan()
                        }
                    }
                }
            }
        }
    }

    override fun findCurrentInteractedARViewer(orginPage: PageBaseFragment<*>, checkSelf: Boolean): ARViewerInterface? {
        // With checkSelf set, the page that asked gets null from itself; otherwise the first
        // viewer being interacted with is returned.
        if (checkSelf && orginPage == this) {
            return null
        }
        arViewerWidgets?.let {
            for(arViewerInterface in it) {
                if (arViewerInterface.isBeingInteracted()) {
                    return arViewerInterface
                }
            }
        }
        return null
    }

    override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
        // Created in onCreate, so calling this before onCreate fails on the non-null assertion.
        return openUrlInterceptor!!
    }
}
