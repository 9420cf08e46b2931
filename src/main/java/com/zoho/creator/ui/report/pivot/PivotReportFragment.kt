/*
 * Shows a pivot report by loading a URL into a WebView. The fragment's ViewModel holds the
 * component and a LiveData of URL resources, and onViewCreated either posts a URL passed in the
 * arguments or asks the ViewModel to fetch one. The observer sends every resource through
 * handleReportLoadingResource and loads a non-blank success URL. The loaded screen state and
 * completion callbacks wait until the WebView reports the page finished, with pendingResource
 * carrying the success in between. Subclasses can adjust the loading UI, resource handling and
 * completion through the open methods.
 */
package com.zoho.creator.ui.report.pivot

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ReportCustomProperties

open class PivotReportFragment : ReportBaseFragment<ReportCustomProperties>() {

    /**
     * Success resource waiting for the page to finish; it is cleared after use so later page loads
     * do not repeat completion.
     */
    private var pendingResource: Resource<String>? = null
    private lateinit var viewModel: PivotReportViewModel
    private lateinit var pivotWebView: WebView
    private lateinit var titleTextView: TextView
    private lateinit var mFragmentView : View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as ZCBaseActivity
        viewModel = ViewModelProvider(this).get(PivotReportViewModel::class.java)
        // The ViewModel outlives recreation of the fragment, so the component is set only on its
        // first creation.
        if (!viewModel.isDataInitialized) {
            viewModel.setData(componentToLoad ?: ZOHOCreator.currentComponent)
        }
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        mFragmentView = inflater.inflate(R.layout.fragment_pivot_report_layout, container, false)
        return mFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pivotWebView = view.findViewById(R.id.pivot_webview)
        titleTextView = view.findViewById(R.id.title_textview)
        applyWebViewSettings(pivotWebView)
        val compnentLinkName = getZcComponent()?.componentName ?: ""
        val displayName = ZCBaseUtil.getDisplayNameFromLinkName(compnentLinkName)
        titleTextView.text = displayName
        val properties = viewModel.asyncProperties { }
        // Registered before either path produces a value, so the observer sees the first resource.
        registerObeservers()
        if (setViewAlreadyFetchedResourceIfRequired(properties)) {
            return
        }
        if(viewModel.zcComponent != null) {
            onPreReportInitialFetch(view, properties)
            viewModel.fetchPivotReportUrl(properties)
        }
    }

    /**
     * With IS_VIEW_ALREADY_FETCHED true, the URL_STRING argument is posted as a success and no
     * fetch happens; a missing URL arrives as null data, which the observer treats like a blank
     * URL.
     */
    private fun setViewAlreadyFetchedResourceIfRequired(properties: AsyncProperties): Boolean {
        val arguments = arguments
        if (arguments != null && arguments.getBoolean("IS_VIEW_ALREADY_FETCHED",
                false)) {
            val stringVal: String? = arguments.getString("URL_STRING", null)
            viewModel.pivotReportUrlLiveData.postValue(Resource.success(stringVal, properties))
            return true
        }
        return false
    }

    private fun registerObeservers() {
        viewModel.pivotReportUrlLiveData.observe(viewLifecycleOwner, Observer { resource ->
            if (resource.status ==
                ResourceStatus.SUCCESS) {
                handleReportLoadingResource(resource)
                val stringVal: String? = resource.data
                // A null or blank URL marks the initial load complete without loading anything
                // into the WebView.
                if (stringVal == null || stringVal.isBlank()) {
                    viewModel.isReportInitialLoadingCompleted = true
                } else {
                    pendingResource = resource
                    pivotWebView.loadUrl(stringVal)
                }
            } else {
                handleReportLoadingResource(resource)
            }
        })
    }

    protected open fun onPreReportInitialFetch(fragmentView: View, asyncProperties: AsyncProperties) {
        ZCComponentUtil.customizeLoadingUIForComponent(fragmentView,
            getZcComponent(), asyncProperties)
    }

    /**
     * SUCCESS only stores the resource and leaves screen handling to onPivotReportPageLoaded;
     * LOADING hides the title only when the header is allowed; ERROR finishes loading at once with
     * the exception.
     */
    protected open fun handleReportLoadingResource(resource: Resource<String>) {

        when (resource.status) {
            ResourceStatus.SUCCESS -> {
                pendingResource = resource
            }
            ResourceStatus.LOADING -> {
                if (isHeaderAllowed()) {
                    getFragmentView().findViewById<TextView>(R.id.title_textview).visibility =
                        View.INVISIBLE
                }
                ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, mFragmentView, resource)
            }
            ResourceStatus.ERROR -> {
                ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, mFragmentView, resource)
                onReportLoadingCompletedInternal(resource.zcException)
                viewModel.isReportInitialLoadingCompleted = true
            }
        }
    }

    private fun onReportLoadingCompletedInternal(exception: ZCException?) {
        // The last argument is true only until the first completion, since both callers set
        // isReportInitialLoadingCompleted after this call.
        dispatchComponentLoadedState(mActivity, getZcComponent(), exception,
            !viewModel.isReportInitialLoadingCompleted)
        onReportLoadingCompleted(exception != null)
        // The title is shown only on success with a header allowed; an error always hides it.
        if (exception == null) {
            if (isHeaderAllowed()) {
                titleTextView.visibility = View.VISIBLE
            } else {
                titleTextView.visibility = View.GONE
            }
        } else {
            titleTextView.visibility = View.GONE
        }
    }

    protected open fun onReportLoadingCompleted(isError: Boolean) {

    }

    /**
     * Returns false when the component, its zcHtmlTag or hasTitle is null, so only an explicit
     * true allows the header.
     */
    private fun isHeaderAllowed(): Boolean {
        getZcComponent()?.let {
            if (it.zcHtmlTag?.hasTitle == true) {
                return true
            }
        }
        return false
    }

    private fun onPivotReportPageLoaded() {
        // onPageFinished can fire more than once, and this guard limits completion to the first
        // finish after each stored success.
        if (pendingResource != null) {
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, mFragmentView, pendingResource!!)
            onReportLoadingCompletedInternal(null)
            viewModel.isReportInitialLoadingCompleted = true
            pendingResource = null
        }
    }

    private fun applyWebViewSettings(view: WebView) {
        val settings = view.settings
        // Wide viewport with overview mode fits the page to the screen width; JavaScript and DOM
        // storage are enabled for the report page.
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        view.webViewClient = PivotReportWebViewClient()
        view.webChromeClient = PivotReportWebChromeClient()
    }

    private inner class PivotReportWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            onPivotReportPageLoaded()
        }
    }

    private inner class PivotReportWebChromeClient : WebChromeClient() {
    }

    fun getZcComponent(): ZCComponent? {
        return viewModel.zcComponent;
    }

    override fun reloadComponent() {
    }

    /**
     * Returns the activity stored in onCreate, so it is available only after onCreate has run.
     */
    override fun getContext(): Context {
        return mActivity
    }

    override fun getFragmentView(): View {
        return mFragmentView
    }

    override fun handleScriptRefresh(openUrlList: List<ZCOpenUrl>?): Boolean {
        return false
    }
}
