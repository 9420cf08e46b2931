/*
 * Base for Creator page fragments that can host other pages and components as child fragments, so
 * pages form a tree whose root is the first ancestor that has no page parent. Child components get
 * their container and touch helper when they attach, and many calls go down this tree recursively:
 * open-url replay, iframe lookup, AR viewer lookup, web view teardown and iframe-name collection.
 * For web views it handles geolocation, camera and microphone prompts, and the results of file
 * chooser intents. Permission prompts that cannot be answered yet are queued, and
 * onRequestPermissionsResult replays them under request codes 212, 213 and 214. Only the root page
 * runs the cache and media cleanup on destroy and holds the shared embed view counter.
 */
package com.zoho.creator.ui.page

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ComponentCustomProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentBaseFragment
import com.zoho.creator.ui.base.ZCComponentUIState
import com.zoho.creator.ui.base.childFragmentManagerIfAdded
import com.zoho.creator.ui.base.interfaces.EmbeddableTouchActionHelper
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider
import com.zoho.creator.ui.base.storage.StorageManager
import com.zoho.creator.ui.page.ar.ARViewerInterface
import com.zoho.creator.ui.page.container.EmbedFragmentContainer
import com.zoho.creator.ui.page.container.PageFragmentActivityContainerDefaultImpl
import com.zoho.creator.ui.page.container.PageFragmentEmbedContainerDefaultImpl
import com.zoho.creator.zml.android.util.CustomWebChromeClient

import java.io.File

/**
 * Subclasses supply executePendingOpenUrlAction and interceptEmbedFragmentOnActivityResult, and
 * they may override the open hooks for web views, iframe names and AR viewers.
 */
abstract class PageBaseFragment<customProperties : ComponentCustomProperties> : ZCComponentBaseFragment<customProperties>(), CustomWebChromeClient.WebChromeClientHelper, EmbeddableTouchActionHelper, OpenUrlInterceptorProvider {

    /**
     * Counter used only on the root page to give embedded views distinct indices; reset to 0 in
     * onDestroyView.
     */
    private var embedViewIndex: Int = 0
    /**
     * WebChromeClient that started the last file chooser intent, kept so onActivityResult can
     * route the picked file back to it.
     */
    private var currentFileChooserChromeClient: WebChromeClient? = null
    /**
     * Helper registered in ZCBaseUtil's user objects under its own toString key; onResume and
     * onDestroyView remove it again.
     */
    private var iframeHelperForPopup: IframeHelperForPopup? = null
    /**
     * Passed as the retain argument on every geolocation grant or replay; nothing in this class
     * sets it to true.
     */
    private var retainGeolocationPermissionByDefault = false

    /**
     * Geolocation callbacks paired with their origin, queued while the location permission is
     * unresolved and replayed on request code 212.
     */
    private val pendingGeolocationPermissionCallbacks: ArrayList<Pair<GeolocationPermissions.Callback, String?>> by lazy { arrayListOf() }
    /**
     * Web permission requests waiting for the camera or microphone result (codes 213 and 214) or
     * for an open permission dialog to close.
     */
    private val pendingPermissionRequests: ArrayList<PermissionRequest> by lazy { arrayListOf() }

    /**
     * Created on the first child attach; whether this page is the root is decided at that moment
     * and passed to the container.
     */
    private val embedFragmentContainer by lazy { EmbedFragmentContainer(mActivity, this, rootPage == this) }

    abstract fun executePendingOpenUrlAction()

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A child component may already have a container, because the parent's onAttachFragment
        // sets it before the child's onCreate runs; the default is chosen only when none was set.
        if (fragmentContainer == null) {
            fragmentContainer = if (isEmbedPage) {
                PageFragmentEmbedContainerDefaultImpl(mActivity)
            } else {
                PageFragmentActivityContainerDefaultImpl(mActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When a popup opened through getIframeHelperInstanceKeyForPopupOpenUrl returns, the
        // helper is taken out of the shared store. Any URLs it collected are then loaded into the
        // matching named iframes.
        iframeHelperForPopup?.let { iframeHelperForPopup ->
            ZCBaseUtil.removeUserObject(iframeHelperForPopup.toString())
            iframeHelperForPopup.pendingIframeOpenUrls?.let { pendingIframeOpenUrls ->
                for (iframeOpenUrl in pendingIframeOpenUrls) {
                    ZCPageUtil.findAndLoadUrlInIframe(this, iframeOpenUrl.openUrlWindowName, iframeOpenUrl.openUrlValue)
                }
            }
        }
        // Cleared so the same pending URLs are not replayed on a later resume.
        iframeHelperForPopup = null
    }

    /**
     * Every child component, not only child pages, shares this page's embed container and routes
     * touch actions back to this page.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        (childFragment as? ZCComponentBaseFragment<*>)?.apply {
            fragmentContainer = embedFragmentContainer
            embeddableTouchActionHelper = this@PageBaseFragment
        }
    }

    /**
     * True only when the direct parent is a page; deeper nesting is handled by getRootPage.
     */
    internal val isEmbedPage: Boolean
        get() {
            return parentFragment is PageBaseFragment<*>
        }

    /**
     * Direct child pages only, not grandchildren. It returns null rather than an empty list when
     * there are none, so callers use ?. on the result.
     */
    private fun getEmbedPages(): List<PageBaseFragment<*>>? {
        var embedPages: MutableList<PageBaseFragment<*>>? = null
        val fragments = childFragmentManagerIfAdded()?.fragments
        if (fragments.isNullOrEmpty().not()) {
            for (fragment in fragments!!) {
                if (fragment is PageBaseFragment<*>) {
                    if (embedPages == null) {
                        embedPages = mutableListOf<PageBaseFragment<*>>()
                    }
                    embedPages.add(fragment)
                }
            }
        }
        return embedPages
    }

    internal val rootPage: PageBaseFragment<*>
        get() = getRootPage(this)

    /**
     * Walks up parentFragment while it is a page. Example: root A hosts B, which hosts C, so
     * getRootPage(C) goes C, then B, then A.
     */
    internal fun getRootPage(targetPage: PageBaseFragment<*>): PageBaseFragment<*> {
        if (targetPage.parentFragment is PageBaseFragment<*>) {
            return getRootPage(targetPage.parentFragment as PageBaseFragment<*>)
        }
        return targetPage
    }

    /**
     * Checks direct child components only. It returns false if any child is UNKNOWN or LOADING,
     * and returns true when there are no children at all.
     */
    protected fun isEmbedComponentsLoaded(): Boolean {
        val embedComponentFragments = getEmbedComponentFragments()
        if (embedComponentFragments != null) {
            for (embedComponentFragment in embedComponentFragments) {
                if (embedComponentFragment.componentUIState == ZCComponentUIState.UNKNOWN ||
                    embedComponentFragment.componentUIState == ZCComponentUIState.LOADING
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Like getEmbedPages but for every component type; null when there are none.
     */
    private fun getEmbedComponentFragments(): List<ZCComponentBaseFragment<ComponentCustomProperties>>? {
        var embedComponentFragments: MutableList<ZCComponentBaseFragment<ComponentCustomProperties>>? = null
        val fragments = childFragmentManagerIfAdded()?.fragments
        if (fragments.isNullOrEmpty().not()) {
            for (fragment in fragments!!) {
                if (fragment is ZCComponentBaseFragment<*>) {
                    if (embedComponentFragments == null) {
                        embedComponentFragments = mutableListOf<ZCComponentBaseFragment<ComponentCustomProperties>>()
                    }
                    embedComponentFragments.add(fragment as ZCComponentBaseFragment<ComponentCustomProperties>)
                }
            }
        }
        return embedComponentFragments
    }

    @CallSuper
    protected fun checkandExecuteOnLoadOpenUrlAction() {
        val parentFragment = parentFragment
        // A top-level page runs its pending action at once. An embedded page waits until its
        // parent is CREATED; until then the parent can trigger it through
        // executePendingOpenUrlsInChildPages.
        if (parentFragment !is PageBaseFragment<*> || parentFragment.componentUIState == ZCComponentUIState.CREATED) {
            executePendingOpenUrlAction()
        }
    }

    protected fun executePendingOpenUrlsInChildPages() {
        getEmbedPages()?.apply {
            for (pageBaseFragment in this) {
                pageBaseFragment.executePendingOpenUrlAction()
            }
        }
    }

    /**
     * The first child, in fragment manager order, whose interceptBackPressed returns true consumes
     * the back press, and the rest are not asked.
     */
    protected fun dispatchOnBackPressedToChilds(): Boolean {
        val fragments = childFragmentManagerIfAdded()?.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment is ZCComponentBaseFragment<*> && fragment.interceptBackPressed()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Depth-first search. It first checks targetPage's own target names for an exact match with
     * targetFrameName, then recurses into this page's child pages, returning the first hit or
     * null.
     */
    fun getTargetIframeContainer(targetPage: PageBaseFragment<*>?, targetFrameName: String): HTMLPageFragment? {
        if (targetPage is HTMLPageFragment) {
            targetPage.getTargetNamesList()?.apply {
                for (alias in this) {
                    if (alias == targetFrameName) {
                        return targetPage
                    }
                }
            }
        }
        getEmbedPages()?.apply {
            for (pageBaseFragment in this) {
                val containerContainer = pageBaseFragment.getTargetIframeContainer(pageBaseFragment, targetFrameName)
                if (containerContainer != null) {
                    return containerContainer
                }
            }
        }
        return null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // All results must be granted. An empty grantResults array leaves this flag true.
        var isPermissionGranted = true
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = false
                break
            }
        }
        when (requestCode) {
            // Geolocation
            212 -> {
                // Each queued geolocation callback gets the same combined result, then the queue
                // is emptied so a later result cannot answer it twice.
                for (pendingGeolocationPermissionCallback in pendingGeolocationPermissionCallbacks) {
                    pendingGeolocationPermissionCallback.first.invoke(pendingGeolocationPermissionCallback.second, isPermissionGranted, retainGeolocationPermissionByDefault)
                }
                pendingGeolocationPermissionCallbacks.clear()
                if (isPermissionGranted) {
                    enableGPSIfNotEnabled()
                }
            }

            // Video and audio capture
            213, 214 -> {
                // The queue is copied and cleared before the loop. onPermissionRequest can add the
                // same request back to the queue while the copy is being replayed.
                val requestsToReplay = ArrayList(pendingPermissionRequests)
                // A replayed request goes back through onPermissionRequest, so it is granted only
                // if the permission checks now pass, or is queued again.
                pendingPermissionRequests.clear()
                for (pendingPermissionRequest in requestsToReplay) {
                    if (isPermissionGranted) {
                        onPermissionRequest(pendingPermissionRequest)
                    } else {
                        // Denying answers the web view, so the page is not left waiting on the
                        // request.
                        pendingPermissionRequest.deny()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val webChromeClient = currentFileChooserChromeClient
        // Only a CustomWebChromeClient receives the result, and the reference is dropped
        // afterwards so a later result is not delivered to the same client.
        if (webChromeClient is CustomWebChromeClient) {
            webChromeClient.onActivityResult(requestCode, resultCode, data)
            currentFileChooserChromeClient = null
        }
    }

    @CallSuper
    override fun onFileChooserIntentStart(webChromeClient: WebChromeClient) {
        currentFileChooserChromeClient = webChromeClient
    }

    @CallSuper
    override fun onDestroyView() {
        // Child fragments are removed before super.onDestroyView and the view counters are reset,
        // so a recreated view starts from index 0 and viewID 2000.
        removeChildFragments()
        resetEmbedViewIndex()
        super.onDestroyView()
        iframeHelperForPopup?.apply {
            ZCBaseUtil.removeUserObject(toString())
        }
        iframeHelperForPopup = null
    }

    /**
     * Removes all children in one transaction. commitAllowingStateLoss lets this run even after
     * the instance state has been saved.
     */
    private fun removeChildFragments() {
        val fragments = childFragmentManagerIfAdded()?.fragments
        if (fragments != null && fragments.size > 0) {
            val childFragmentManager = childFragmentManagerIfAdded()
            val beginTransaction = childFragmentManager?.beginTransaction()
            for (fragment in fragments) {
                beginTransaction?.remove(fragment)
            }
            beginTransaction?.commitAllowingStateLoss()
        }
    }

    internal fun getEmbedViewIndexForRootPage(): Int {
        // The counter lives on the root, so indices stay unique across the whole page tree.
        // Example: the first calls from root and child return 0 and 1.
        return (getRootPage(this) ?: return nextEmbedViewIndex()).nextEmbedViewIndex()
    }

    /**
     * Post-increment: it returns the current value, then advances it.
     */
    private fun nextEmbedViewIndex(): Int {
        return embedViewIndex++
    }

    protected open fun onEmbedPageRemoved(childPageFragment: PageBaseFragment<*>) {
        return
    }

    /**
     * viewID is in the companion object, so this resets it for every page in the process, not only
     * this one.
     */
    protected fun resetEmbedViewIndex() {
        embedViewIndex = 0
        viewID = 2000
    }

    /**
     * The base only recurses into child pages; subclasses that own web views override this and
     * call super.
     */
    protected open fun destroyWebViews() {
        val fragments = childFragmentManagerIfAdded()?.fragments
        if (fragments != null && fragments.size > 0) {
            for (fragment in fragments) {
                if (fragment is PageBaseFragment<*>) {
                    fragment.destroyWebViews()
                }
            }
        }
    }

    abstract fun interceptEmbedFragmentOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        // Only the root cleans web view cache and captured media files, so nested pages don't
        // repeat the cleanup.
        if (rootPage == this) {
            ZCBaseUtilKt.deleteWebviewCacheFilesIfSizeExceeds(mActivity)
            ZCPageUtil.deleteCapturedMediaFilesInWebView(mActivity)
        }
    }

    /**
     * Collects iframe names from the whole tree, stores the helper under its toString key and
     * returns that key. onResume later uses the helper's pending URLs and removes it from the
     * store.
     */
    fun getIframeHelperInstanceKeyForPopupOpenUrl(): String {
        val iframeNamesList = ArrayList<String>()
        addIframeNamesToListForPopupOpenUrl(iframeNamesList)
        val iframeHelperForPopup = IframeHelperForPopup(iframeNamesList)
        this.iframeHelperForPopup = iframeHelperForPopup
        val iframeHelperInstanceKey = iframeHelperForPopup.toString()
        ZCBaseUtil.setUserObject(iframeHelperInstanceKey, iframeHelperForPopup)
        return iframeHelperInstanceKey
    }

    @CallSuper
    protected open fun addIframeNamesToListForPopupOpenUrl(iframeNames: ArrayList<String>) {
        getEmbedPages()?.apply {
            for (pageBaseFragment in this) {
                pageBaseFragment.addIframeNamesToListForPopupOpenUrl(iframeNames)
            }
        }
    }

    @CallSuper
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The callback is queued while a 212, 213 or 214 dialog is showing or while
        // checkAppPermission returns false. A null callback is dropped. Otherwise GPS is enabled
        // and the origin is granted at once.
        if (isPermissionDialogShowing() || !AppPermissionsUtil.checkAppPermission(mActivity, this, 102, 212, true, false, null, null)) {
            callback?.let {
                pendingGeolocationPermissionCallbacks.add(Pair(it, origin))
            }
        } else {
            enableGPSIfNotEnabled()
            callback?.invoke(origin, true, retainGeolocationPermissionByDefault)
        }
    }

    @CallSuper
    override fun onPermissionRequest(request: PermissionRequest) {
        val requestedResources = request.getResources()
        // While any of those dialogs is open the whole request is queued untouched, to be replayed
        // on code 213 or 214.
        if (isPermissionDialogShowing()) {
            pendingPermissionRequests.add(request)
        } else {
            val permittedResources = ArrayList<String>(requestedResources.size)
            var isAnyPermissionChecked = false
            // Resources other than video and audio capture are never granted. Example:
            // [VIDEO_CAPTURE, PROTECTED_MEDIA_ID] with camera allowed is granted as
            // [VIDEO_CAPTURE] only.
            for (requestedResource in requestedResources) {
                when (requestedResource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        isAnyPermissionChecked = true
                        if (checkPermissionForWebview(106, 213)) {
                            permittedResources.add(requestedResource)
                        } else {
                            // Handled again once the permission result arrives
                            pendingPermissionRequests.add(request)
                            // A single missing permission clears what was collected, so nothing is
                            // granted now and the whole request waits. Example: [VIDEO, AUDIO]
                            // with only camera allowed is queued instead of being granted video.
                            permittedResources.clear()
                            break
                        }
                    }

                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        isAnyPermissionChecked = true
                        if (checkPermissionForWebview(107, 214)) {
                            permittedResources.add(requestedResource)
                        } else {
                            // Handled again once the permission result arrives
                            pendingPermissionRequests.add(request)
                            permittedResources.clear()
                            break
                        }
                    }
                }
            }

            // A request with neither video nor audio capture is denied outright.
            if (isAnyPermissionChecked.not()) {
                request.deny()
                return
            }

            // This is empty only after a queueing break, in which case the request is left
            // unanswered until the replay.
            if (permittedResources.isNotEmpty()) {
                request.grant(permittedResources.toTypedArray())
            }
        }
    }

    private fun checkPermissionForWebview(permissionType: Int, permissionCode: Int): Boolean {
        return AppPermissionsUtil.checkAppPermission(mActivity, this, permissionType, permissionCode, true, false, null, null)
    }

    private fun isPermissionDialogShowing(): Boolean {
        // Covers both the app's custom dialog and the system permission flow, for any of the three
        // request codes this class handles.
        return mActivity.getCurrentCustomDialogPermissionRequestCode() == 212 ||
                mActivity.getAppPermissionCode() == 212 ||
                mActivity.getCurrentCustomDialogPermissionRequestCode() == 213 ||
                mActivity.getAppPermissionCode() == 213 ||
                mActivity.getCurrentCustomDialogPermissionRequestCode() == 214 ||
                mActivity.getAppPermissionCode() == 214
    }

    private fun enableGPSIfNotEnabled() {
        // If initializeMCLocation returns null, nothing happens.
        val mcLocation = mActivity.initializeMCLocation()
        mcLocation?.enableGPSIfNotEnabled()
    }

    override fun getFragmentInstance(): Fragment {
        return this
    }

    /**
     * Returns the folder if it exists or can be created, otherwise null.
     */
    override fun getMediaCaptureFolderForWebView(): File? {
        val createdMediaFolder = StorageManager.externalPrivateStorage.getExternalPrivateDir(mActivity, ZCBaseUtilKt.getMediaCapturePathForWebview(mActivity))
        return if (createdMediaFolder.exists() || createdMediaFolder.mkdirs()) {
            createdMediaFolder
        } else {
            null
        }
    }

    @CallSuper
    open fun onARCameraStarted(originViewer: ARViewerInterface) {
        // The base only forwards to child pages; overriding pages react to the camera start and
        // call super.
        getEmbedPages()?.apply {
            for (embedPage in this) {
                embedPage.onARCameraStarted(originViewer)
            }
        }
    }

    fun getCurrentARViewer(orginPage: PageBaseFragment<*>, interacted: Boolean): ARViewerInterface? {
        // This page's own viewer is checked first, then child pages depth-first; the first
        // non-null viewer wins.
        var currentARViewer = findCurrentInteractedARViewer(orginPage, interacted)
        if (currentARViewer != null) {
            return currentARViewer
        }

        getEmbedPages()?.apply {
            for (embedPage in this) {
                currentARViewer = embedPage.getCurrentARViewer(orginPage, interacted)
                if (currentARViewer != null) {
                    return currentARViewer
                }
            }
        }
        return null
    }

    /**
     * The base page has no AR viewer.
     */
    protected open fun findCurrentInteractedARViewer(orginPage: PageBaseFragment<*>, interacted: Boolean): ARViewerInterface? {
        return null
    }

    protected fun isScriptRefreshActionPerformed(intent: Intent?): Boolean {
        // True if the SCRIPT_REFRESH extra is true or script_openurl is non-blank; a null intent
        // gives false.
        return (intent?.getBooleanExtra("SCRIPT_REFRESH", false) ?: false) || !(intent?.getStringExtra("script_openurl").isNullOrBlank())
    }

    companion object {
        /**
         * Process-wide value starting at 2000 and shared by all pages; any page's
         * resetEmbedViewIndex sets it back to 2000.
         */
        var viewID = 2000
    }

}
