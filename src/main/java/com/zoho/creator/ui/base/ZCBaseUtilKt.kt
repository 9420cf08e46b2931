/*
 * Shared UI helpers that turn a view model's Resource states into progress, reload-page and
 * sign-out handling, run a full sign-out that wipes local files, preferences, cookies and
 * credentials, and build Glide URLs that carry auth headers for creator addresses. A WebView
 * client here intercepts file requests: it serves cached images or audio/video from disk, and
 * otherwise fetches with an auth token and caches media on the way through. Most remaining members
 * are stateless helpers for drawables, colours, popups, dialogs, preferences and searching
 * components inside sections. The only shared state is the cached Glide RequestManager and the
 * files under the cache and files directories that several methods read, write and clear.
 */
package com.zoho.creator.ui.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.LazyHeaders
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.connection.ConnectionFormClientHelper
import com.zoho.creator.ui.base.connection.ConnectionFormHelper
import com.zoho.creator.ui.base.connection.ConnectionsHandler
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.base.openurl.OpenUrlScriptActionClientHandler
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless apart from the cached RequestManager, so every member can be called from any screen
 * without setup.
 */
object ZCBaseUtilKt {

    /**
     * Built once from the application context rather than an activity, so the single instance does
     * not pin any screen in memory.
     */
    @SuppressLint("StaticFieldLeak")
    private var glide: RequestManager? = null

    /**
     * Each emission of screenResource goes to doDefaultScreenHandlingForResource on the owner's
     * lifecycle, falling back to the activity's. Calling this twice for the same view model and
     * owner registers two observers, so every state would be handled twice.
     */
    fun initViewModel(activity: AppCompatActivity, viewModel: BaseViewModel, rootView: View, zcCommonCoroutineCallbackHandling: ZCCommonCoroutineCallbackHandling? = null, owner : LifecycleOwner? = null) {
        viewModel.screenResource.observe(owner?:activity) {
            doDefaultScreenHandlingForResource(activity, rootView, it,zcCommonCoroutineCallbackHandling)
        }
    }

    /**
     * A null resource does nothing. The progress bar is found by progressbarId, and an id of 0
     * means the default bar, passed on as null. The reload layout is hidden on every emission, so
     * a new error replaces the old one and a later success clears it. Callbacks on
     * zcCommonCoroutineCallbackHandling run after the built-in UI work for the same state.
     */
    fun doDefaultScreenHandlingForResource(activity: AppCompatActivity, rootView: View, resource: Resource<*>?,zcCommonCoroutineCallbackHandling: ZCCommonCoroutineCallbackHandling? = null) {
        resource?.run {
            val properties = asyncProperties
            // Runs for LOADING as well as ERROR, so a LOADING emission first dismisses and then,
            // if showLoading is set, shows the bar again. SUCCESS skips this and relies on the
            // dismissLoading check at the end.
            if (resource.status != ResourceStatus.SUCCESS) {
                if(properties.progressbarId != 0) {
                    ZCBaseUtil.dismissProgressBar(rootView.findViewById(properties.progressbarId))
                }
                else {
                    ZCBaseUtil.dismissProgressBar(null)
                }
            }
            if (properties.networkErrorId != 0) {
                ZCBaseUtil.dismissReloadPage(rootView.findViewById<RelativeLayout>(properties.networkErrorId),properties.isShowCrouton)
            }
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    zcCommonCoroutineCallbackHandling?.onSuccess(properties)
                }
                ResourceStatus.ERROR -> {

                    // Type 10 signs out through the project helper. Type 5 always uses the fixed
                    // relativelayoutformessagedisplay layout, even when networkErrorId is 0. Other
                    // types show a reload page only if the caller gave a layout id. onError is
                    // called for every type afterwards.
                    when(resource.zcException?.type){
                        10 -> {
                            ZCBaseDelegate.getHelper(UIProjectHelper::class.java).signOut(activity,true)
                        }
                        5 -> {
                            ZCBaseUtil.showReloadPageForKotlinCoroutine(activity,rootView.findViewById<RelativeLayout>(R.id.relativelayoutformessagedisplay),resource.zcException,properties)
                        }
                        else -> {
                            if (properties.networkErrorId != 0) {
                                ZCBaseUtil.showReloadPageForKotlinCoroutine(activity,rootView.findViewById<RelativeLayout>(properties.networkErrorId),resource.zcException,properties)
                            }
                        }
                    }
                    zcCommonCoroutineCallbackHandling?.onError(properties,resource.zcException)
                }
                ResourceStatus.LOADING -> {
                    if (properties.showLoading) {
                        if(properties.progressbarId != 0) {
                            ZCBaseUtil.showProgressBar(activity,rootView.findViewById(properties.progressbarId))
                        }
                        else {
                            ZCBaseUtil.showProgressBar(activity,null)
                        }
                    }
                    zcCommonCoroutineCallbackHandling?.onLoading(properties)
                }
            }
            // Second dismissal for the non-LOADING states. For SUCCESS it is the only one, so a
            // SUCCESS with dismissLoading false leaves a visible bar in place. For example, a bar
            // shown on LOADING with dismissLoading false stays up after SUCCESS until some later
            // emission or call hides it.
            if (resource.status != ResourceStatus.LOADING && properties.dismissLoading) {
                if(properties.progressbarId != 0) {
                    ZCBaseUtil.dismissProgressBar(rootView.findViewById(properties.progressbarId))
                }
                else {
                    ZCBaseUtil.dismissProgressBar(null)
                }
            }
        }
    }

    /**
     * Maps an exception to the same three outcomes as the ERROR branch above, but the reload
     * layout is passed in rather than looked up. Type 5 still looks up the fixed message layout in
     * rootView. For other types, nothing is shown unless networkErrorId is positive.
     */
    fun doDefaultHandlingForError(
        activity: ZCBaseActivity,
        rootView: View,
        exception: ZCException,
        networkErrorLayout: RelativeLayout,
        properties: AsyncProperties
    ){
        when (exception.type) {
            5 -> {
                ZCBaseUtil.showReloadPageForKotlinCoroutine(activity,rootView.findViewById<RelativeLayout>(R.id.relativelayoutformessagedisplay),exception, properties)
            }
            10 -> {
                ZCBaseDelegate.getHelper(UIProjectHelper::class.java).signOut(activity, true)
            }
            else -> {
                if(properties.networkErrorId > 0) {
                    ZCBaseUtil.showReloadPageForKotlinCoroutine(activity, networkErrorLayout,exception, properties)
                }
            }
        }
    }

    /**
     * Makes sure a component named by link name can be found in the sections before it is opened.
     * A null link name or an existing match among visible or hidden components returns at once.
     * Otherwise the details are fetched and appended to the hidden components of the section
     * chosen by getSectionForAddingHiddenComponentInV2. The cast requires that section's
     * hiddenComponents to be a mutable list at runtime.
     */
    suspend fun checkAndAddComponentsIfRequired(application: ZCApplication, sections: List<ZCSection>, componentLinkName: String?)   {
        if(componentLinkName==null){
            return

        }
        // A result that matched only a section's link name has a null component, so that case
        // still goes on to fetch.
        val previousSearchInfo=getComponentMatchingLinkName(sectionList = sections,compLinkName = componentLinkName,searchHiddenComponents = true)
        if(previousSearchInfo?.component!=null){
            return
        }
        else{
            val componentList =  ZOHOCreator.getComponentDetails(application, listOf(componentLinkName)) as List<ZCComponent>
            // An empty fetch result adds nothing, and later lookups for this link name keep
            // failing.
            if(componentList.isNotEmpty()){
                (getSectionForAddingHiddenComponentInV2(application, sections).hiddenComponents as MutableList<ZCComponent>).addAll(componentList)
            }

        }


    }

    /**
     * Picks the section that receives hidden components. The first section whose components are
     * all hidden wins. Otherwise the first section in the list is used, and only an empty list
     * leads to a freshly built "hidden" section.
     */
    internal fun getSectionForAddingHiddenComponentInV2(zcApp: ZCApplication, zcSectionList: List<ZCSection>): ZCSection {
        var section: ZCSection? = null
        for (checkSection in zcSectionList) {
            if (checkSection.isAllComponentsHidden) {
                section = checkSection
                break
            }
        }
        if (section == null) {
            if (!zcSectionList.isEmpty()) {
                section = zcSectionList[0]
            } else {
                section = ZCSection(zcApp, "hidden", "zc_m_hidden", true, "-1", null)
            }
        }
        return section
    }

    /**
     * Order matters here. The user is read first, while credentials still exist, so module
     * sign-out handlers and push unregistration get the zuId. If reading the user fails, the error
     * is logged and the rest runs with a null user and an empty id. Local data is wiped next, then
     * the session is ended. The Login preferences are cleared only after their
     * isAuthTokenEnteredManually flag has been read. Modules get afterAllModulesCleared last, once
     * everything else is gone.
     */
    suspend fun signOutSync(context: Context) {
        val user: ZOHOUser? = try {
            ZOHOCreator.getZohoUser(false)
        } catch (e: ZCException) {
            Log.e("ZCBaseUtil", e.message ?: "")
            null
        }

        for (moduleHelper in ZCBaseDelegate.getAllModules()) {
            moduleHelper.moduleSignOutHelper?.handleAppSignOut(context, user)
        }
        ZOHOCreator.unRegisterPushNotification(context, user?.zuId ?: "")
        deleteStoredFiles(context)
        ZCAPI.deleteAllUserAccessedInfoFiles()
        ZCBaseUtil.deleteFormMediaInternalCache(context)
        clearSharedPreferences(context)
        clearWebViewCookies()
        if (ZCBaseUtil.isCustomerPortalApp(context))
            ZOHOCreator.currentApplication = null
        // With OAuth enabled no logout call is made here; only the stored credential is nulled
        // further down.
        if (!ZOHOCreator.oAuthImplementationEnabled) {
            val sharedPreferences = context.getSharedPreferences("Login", AppCompatActivity.MODE_PRIVATE)
            // A token typed in by hand is discarded locally and the user object is logged out. In
            // the other case ZOHOCreator.logout handles it.
            if (sharedPreferences.getBoolean("isAuthTokenEnteredManually", false)) {
                ZOHOUser.setUserCredentialNull()
                user?.logout()
            } else {
                ZOHOCreator.logout(true)
            }
        }
        val editor = context.getSharedPreferences("Login", AppCompatActivity.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
        ZOHOUser.setUserCredentialNull()
        for (moduleHelper in ZCBaseDelegate.getAllModules()) {
            moduleHelper.moduleSignOutHelper?.afterAllModulesCleared(context)
        }

    }

    /**
     * Clears everything directly under filesDir except the two URL requirement files. The four
     * named cache entries are removed through StorageUtil, and any other entry goes through
     * File.delete, which leaves a non-empty directory in place. The record database tables, the
     * cache directory and ZCFileUtil's stored files are cleared afterwards.
     */
    private fun deleteStoredFiles(context: Context) {
        // listFiles returns null when the directory cannot be listed, and in that case even the
        // database and cache cleanup below is skipped.
        if (context.filesDir.listFiles() == null)
            return
        for (file in context.filesDir.listFiles()!!) {
            if (file.name == "urlRequirements.txt" || file.name == "urlRequirementsForPortal.txt")
                continue
            when (file.name) {
                "zc_media_files_cache" -> StorageUtil.deleteMediaCacheFilesFromInternalStorage(file)
                "SelectedAddressesList.json" -> StorageUtil.deleteMediaCacheFilesFromInternalStorage(file)
                "share_dummy" -> StorageUtil.deleteMediaCacheFilesFromInternalStorage(file)
                "RecentSearchesFile.json" -> StorageUtil.deleteMediaCacheFilesFromInternalStorage(file)
                else -> file.delete()
            }
        }
        val dbHelper = ZOHOCreator.recordDBHelper
        dbHelper?.deleteTablesFromDB()
        StorageUtil.clearCacheDirectory(context)
        ZCFileUtil.deleteStoredFiles(context)
    }

    private fun clearWebViewCookies() {
        // Clear all cookies
        val cookieManager = CookieManager.getInstance()
        // Both calls pass a null callback, so they run asynchronously and may not have finished
        // when sign-out returns.
        cookieManager.removeAllCookies(null)
        cookieManager.removeSessionCookies(null)
    }

    private fun clearSharedPreferences(context: Context) {
        // Only this component preference file is cleared here; the Login preferences are cleared
        // separately in signOutSync.
        val preferences = context.getSharedPreferences("COMPONENT_USER_PREFERENCES", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Shortens text to at most maxLength characters, with the ellipsis counted as one of them. For
     * "abcdefghij" with maxLength 5, END gives "abcd…" and START gives "…ghij". MIDDLE uses
     * midpoint 2, giving "a…ij", which is four characters because the midpoint halves are floored.
     * Null becomes an empty string, and text no longer than maxLength is returned as is. take and
     * takeLast throw on negative counts, so maxLength must be at least 1, and at least 2 for
     * MIDDLE.
     */
    fun ellipsize(data: String?, maxLength: Int, position: TextUtils.TruncateAt): String {
        var data = data
        if (data == null) {
            data = ""
        }
        var ellipsizedString = data
        if (data.length > maxLength) {
            when (position) {
                TextUtils.TruncateAt.END -> ellipsizedString = data.take(maxLength - 1) + "\u2026"
                TextUtils.TruncateAt.MARQUEE -> ellipsizedString = data.take(maxLength - 1) + "\u2026"
                TextUtils.TruncateAt.MIDDLE -> {
                    val midpoint = maxLength / 2
                    ellipsizedString = data.take(midpoint - 1) + "\u2026" + data.takeLast(midpoint)
                }
                TextUtils.TruncateAt.START -> ellipsizedString = "\u2026" + data.takeLast(maxLength - 1)
                else -> ellipsizedString = data.take(maxLength - 1) + "\u2026"
            }
        }
        return ellipsizedString
    }

    /**
     * Lazily creates the shared RequestManager on first use. Later calls ignore their context
     * argument.
     */
    fun getGlideRequestManager(context: Context): RequestManager {
        if (glide == null) {
            glide = Glide.with(context.applicationContext)
        }
        return glide!!
    }

    /**
     * Blank or null URLs give null. Creator live or export URLs, and URLs on the contacts domain,
     * get the User-Agent, Authorization and caller headers. Any other URL is requested with
     * Glide's default headers, and the caller's headers only feed the cache key handed to
     * ZCGlideUrl with the URL.
     */
    fun getGlideUrl(stringUrl: String?, headers: Map<String, String>? = null): GlideUrl? {
        if (stringUrl.isNullOrBlank()) {
            return null
        }
        val url = stringUrl
        var inBuiltHeaders = Headers.DEFAULT
        if (isCreatorUrl(url) || url.contains("//" + ZOHOCreator.getContactsDomain() + "/")) {
            inBuiltHeaders = getGlideHeaderWithAuthForCreatorRequest(headers)
        }
        val cacheKey = ZOHOCreator.getHeadersValueKeyForRequestCache(headers)
        return ZCGlideUrl(url, inBuiltHeaders, cacheKey)
    }

    fun getGlideUrl(urlPair: URLPair): GlideUrl? {
        return getGlideUrl(urlPair.toURLString(),urlPair.headers)
    }

    /**
     * The Authorization value comes from LazyAuthorizationHeaderFactory, so it is produced when
     * Glide builds the request rather than now, and a token refreshed in between is picked up.
     * Caller headers are added after the built-in ones.
     */
    private fun getGlideHeaderWithAuthForCreatorRequest(headers: Map<String, String>?):LazyHeaders {
        val headersBuilder = LazyHeaders.Builder()
        headersBuilder.addHeader("User-Agent", ZOHOCreator.userAgentString)
        headersBuilder.addHeader("Authorization", LazyAuthorizationHeaderFactory)
        ZOHOCreator.buildConfiguration?.let {
            headersBuilder.addHeader("AGENT-TYPE", it.agentType)
        }
        headers?.let {
            val iterator: Iterator<Map.Entry<String, String>> = it.entries.iterator()
            while (iterator.hasNext()) {
                val entry: Map.Entry<*, *> = iterator.next()
                headersBuilder.addHeader(entry.key as String, entry.value as String,)
            }
        }
        return headersBuilder.build()
    }

    /**
     * A null URL is never treated as a creator URL.
     */
    private fun isCreatorUrl(url: String?): Boolean {
        return url != null && (ZOHOCreator.isCreatorLiveUrl(url) || ZOHOCreator.isCreatorExportUrl(url))
    }

    /**
     * If storage permission is missing, the check asks for it and returns false. The grant
     * callback calls this method again, so the download starts only after the grant, and denial
     * does nothing. With permission held, an access token is fetched and
     * DownloadAccessTokenCallback carries out the download and optional open.
     */
    fun downloadCreatorFile(context: Activity,urlPair: URLPair,openAfterDownload: Boolean) {
       val permissions =  AppPermissionsUtil.checkAppPermission(
            context,
            null,
            103,
            211,
            true,
            false,
            null,
            object : PermissionPageCallback {
                override fun onGotPermission(arePermissionsGranted: IntArray) {
                    downloadCreatorFile(context, urlPair, openAfterDownload)
                }

                override fun onDenied(arePermissionsGranted: IntArray) {
                }
            }

        )
        if(!permissions){
            return
        }
       AccessTokenFetchTask.getAccessToken(object : DownloadAccessTokenCallback(urlPair,context,openAfterDownload) {})

    }

    fun showConnectionsInApplication(activity: AppCompatActivity, zcApplication: ZCApplication) {
        ConnectionsHandler(activity,zcApplication).showConnectionsInApplication()
    }

    /**
     * Returns null when no form module helper is registered, so callers must handle the missing
     * connection form.
     */
    fun getConnectionFormHelper(activity: AppCompatActivity, zcApplication: ZCApplication, connection: ZCConnection, zcConnectionForm: ZCConnectionForm, connectionFormClientHelper: ConnectionFormClientHelper): ConnectionFormHelper? {
        var connectionFormHelper: ConnectionFormHelper? = null
        val helper: FormModuleUIHelper? =
            ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        if (helper != null) {
            connectionFormHelper = helper.getConnectionFormHelper(
                activity,
                zcApplication,
                connection,
                zcConnectionForm,
                connectionFormClientHelper
            )
        }
        return connectionFormHelper
    }

    fun getEnvironmentDisplayName(context: Context, environment: ZCEnvironment): String {
        // The when covers every ZCEnvironment value, so adding a value to that enum makes this
        // fail to compile until it is mapped.
        return when (environment) {
            ZCEnvironment.DEVELOPMENT -> {
                context.getString(R.string.ui_label_environment_development)
            }
            ZCEnvironment.STAGE -> {
                context.getString(R.string.ui_label_environment_stage)
            }
            ZCEnvironment.PRODUCTION -> {
                context.getString(R.string.ui_label_environment_production)
            }
        }
    }

    /**
     * With useMask the ripple is clipped to a white oval. Without it, the ripple is bounded by
     * pressedColor's shape, or unbounded if pressedColor is null as well.
     */
    fun getCircleSelector(color: Int, useMask: Boolean, pressedColor: Drawable?): Drawable {
        return RippleDrawable(
            ColorStateList.valueOf(color), pressedColor,
            if (useMask) getGradientDrawable(Color.WHITE, GradientDrawable.OVAL, 0) else null
        )
    }

    /**
     * Only the mask's shape and alpha limit the ripple, so its black fill never shows. The corner
     * radius is in pixels.
     */
    fun getRoundedSelector(color: Int, cornerRadius: Int, pressedColor: Drawable?): Drawable {
        return RippleDrawable(
            ColorStateList.valueOf(color),
            pressedColor, getGradientDrawable(Color.BLACK, GradientDrawable.RECTANGLE, cornerRadius)
        )
    }

    /**
     * A stroke is added only for a positive width. mutate() gives the new drawable its own state,
     * so later changes to one returned drawable do not affect another.
     */
    fun getGradientDrawable(color: Int, shape: Int, cornerRadius: Int, strokeWidth: Int = 0, strokeColor: Int = 0): GradientDrawable {
        val maskLayer = GradientDrawable()
        maskLayer.shape = shape
        if (strokeWidth > 0) {
            maskLayer.setStroke(strokeWidth, strokeColor)
        }
        maskLayer.cornerRadius = cornerRadius.toFloat()
        maskLayer.setColor(color)
        maskLayer.mutate()
        return maskLayer
    }

    /**
     * Same as the Int overload, but with a radius per corner.
     */
    fun getRoundedSelector(color: Int, cornerRadiusPx: FloatArray, pressedColor: Drawable?): Drawable {
        return RippleDrawable(
            ColorStateList.valueOf(color),
            pressedColor, getGradientDrawable(Color.BLACK, GradientDrawable.RECTANGLE, cornerRadiusPx)
        )
    }

    /**
     * cornerRadiusPx follows GradientDrawable's cornerRadii layout: eight pixel values, an x and y
     * pair for each corner, starting at top-left and going clockwise.
     */
    fun getGradientDrawable(color: Int, shape: Int, cornerRadiusPx: FloatArray): GradientDrawable {
        val maskLayer = GradientDrawable()
        maskLayer.shape = shape
        maskLayer.cornerRadii = cornerRadiusPx
        maskLayer.setColor(color)
        maskLayer.mutate()
        return maskLayer
    }

    fun stringFromHtml(html: String?): Spanned? {
        val result: Spanned
        // From API 24 the flags overload is used; FROM_HTML_MODE_LEGACY keeps the line spacing the
        // older single-argument call produced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            result = Html.fromHtml(html)
        }
        return result
    }

    /**
     * Reads the system configuration, not the app's, so it reports the device's font scale even
     * when a context has overridden its own configuration.
     */
    fun getDeviceFontScale(): Float {
        val configuration = Resources.getSystem().configuration
        return configuration.fontScale
    }

    /**
     * Returns true only when the result intent carries SCRIPT_REFRESH set to true. preExecution
     * runs before the reload. A ZCFragment reloads its component; otherwise the activity reloads
     * if it implements OpenUrlScriptActionClientHandler. A false return tells the caller that
     * nothing was handled.
     */
    fun handleScriptActionsInComponent(activity: ZCBaseActivity, fragment: Fragment?, requestCode: Int, resultCode: Int, data: Intent?, preExecution: ()-> Unit  ): Boolean {
        var performedActions = false
        if (data != null) {
            val scriptRefresh = data.getBooleanExtra("SCRIPT_REFRESH", false)
            if(scriptRefresh) {
                performedActions = true
                preExecution()
                if (fragment is ZCFragment) {
                    fragment.reloadComponent()
                } else if (activity is OpenUrlScriptActionClientHandler) {
                    activity.handleScriptRefreshAction()
                }
            }
        }
        return performedActions
    }

    fun isActivityOpenedAsPopup(activity: Activity): Boolean {
        // Gives false when the intent or the extra is missing.
        return activity.intent?.getBooleanExtra("openAsPopup", false) ?: false
    }

    /**
     * Gives false when no page module helper is registered. The activity is cast to
     * AppCompatActivity, so any other activity type throws.
     */
    fun canExecuteOpenUrlInIframeFromPopup(activity: Activity, linkType: String?, windowType: ZCOpenUrl.WindowType, popupWindowType: String?, isRecordAction: Boolean): Boolean {
        var canExecuteInIFrame = false
        val moduleHelper = ZCBaseDelegate.getHelper(PageModuleUIHelper::class.java)
        if (moduleHelper != null) {
            canExecuteInIFrame = moduleHelper.canExecuteOpenUrlInIframeFromPopup(activity as AppCompatActivity, linkType, windowType, popupWindowType, isRecordAction)
        }
        return canExecuteInIFrame
    }

    /**
     * Decides whether a child's result should close this activity. If this activity is a popup, or
     * the request code is 28, and the result asks for a script refresh or same-window open, both
     * flags are forwarded with RESULT_OK and this activity finishes, so the request is passed on
     * to whichever activity started it. Otherwise a same-window flag alone finishes any activity
     * except the app dashboard. Returns whether the activity was finished, and false for null
     * data.
     */
    fun handlePopupWindowForDefaultActivityContainerImpl(activity: ZCBaseActivity, requestCode: Int, resultCode: Int, data: Intent?, setResultIfRequired: Boolean): Boolean {
        val actDetails = activity.intent
        val isActivityPopup = actDetails.getBooleanExtra("openAsPopup", false)
        var performedActions = false
        data?.let {
            val isScriptRefresh = data.getBooleanExtra("SCRIPT_REFRESH", false)
            var isOpenInSameWidow = data.getBooleanExtra("isOpenedAsSameWindowFromPopup", false)

            if ((isActivityPopup || requestCode == 28) && (isScriptRefresh || isOpenInSameWidow)) {
                performedActions = true
                val dataIntent = Intent()
                dataIntent.putExtra("SCRIPT_REFRESH", isScriptRefresh)
                dataIntent.putExtra("isOpenedAsSameWindowFromPopup", isOpenInSameWidow)
                activity.setResult(Activity.RESULT_OK, dataIntent)
                activity.finish()
            } else if (isOpenInSameWidow) {
                // The dashboard is never finished here, so the app does not close its root screen.
                if (activity.javaClass != ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java)?.appDashboardClass) {
                    performedActions = true
                    // Only this branch sets a result, and only when the caller asks for it.
                    if (setResultIfRequired) {
                        ZCBaseUtil.setResultForOpenUrlInPopupSameWindow(activity)
                    }
                    activity.finish()
                }
            }
        }
        return performedActions
    }

    /**
     * Tinting depends on ZCTheme.isDarkThemeApplied, not on the system night mode. In light theme
     * the drawable is returned unmutated and so still shares state with other uses of the
     * resource. In dark theme it is mutated before tinting, so the tint stays on this copy. The !!
     * throws for an unknown resource id.
     */
    fun getDrawableWithDarkModeSupport(context: Context, drawableResource: Int, tintColorResource: Int): Drawable {
        val drawable = ContextCompat.getDrawable(context, drawableResource)!!
        if (!ZCTheme.isDarkThemeApplied) {
            return drawable
        }
        val mutateDrawable = drawable.mutate()
        applyTintIfDarkMode(context, mutateDrawable, tintColorResource)
        return mutateDrawable
    }

    /**
     * Both arguments are colour resource ids, resolved here against the context.
     */
    fun getColorDrawableWithDarkModeSupport(context: Context, colorResource: Int, tintColorResource: Int): Drawable {
         return getColorDrawableWithDarkModeSupportUsingColorInt(ContextCompat.getColor(context,colorResource),ContextCompat.getColor(context,tintColorResource))
    }

    /**
     * The ColorDrawable is tinted only in dark theme; otherwise it is plain color.
     */
    fun getColorDrawableWithDarkModeSupportUsingColorInt(color: Int, tintColor: Int): Drawable {
        val drawable = ColorDrawable(color)
        applyTintIfDarkModeUsingColorInt(drawable, tintColor)
        return drawable
    }

    /**
     * tintColor is a colour resource id here, unlike in the UsingColorInt variants, which take an
     * ARGB value.
     */
    fun applyTintIfDarkMode(context: Context, drawable: Drawable, tintColor: Int) {
        if (!ZCTheme.isDarkThemeApplied) {
            return
        }

        applyTintIfDarkModeUsingColorInt(drawable, ContextCompat.getColor(context,tintColor))
    }

    fun applyTintIfDarkModeUsingColorInt(drawable: Drawable, tintColor: Int) {
        if (!ZCTheme.isDarkThemeApplied) {
            return
        }

        applyTintUsingColorInt(drawable, tintColor)
    }

    /**
     * SRC_OVER draws the tint over the drawable's own pixels, so a translucent tint lets the
     * original colours show through and an opaque one covers them.
     */
    fun applyTintUsingColorInt(drawable: Drawable, tintColor: Int) {
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_OVER)
        DrawableCompat.setTint(drawable, tintColor)
    }

    /**
     * alpha is expected in 0..1 and replaces the colour's own alpha; toInt truncates, so 0.5 gives
     * 127. For example, 0xFF336699 with 0.5 becomes 0x7F336699.
     */
    fun setAlphaToColor(color: Int, alpha: Float) : Int {
        val a = (alpha * 255).toInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(a, r, g, b)
    }

    /**
     * A resource id of 0 picks the default background or tint. The popup spans the full width and
     * wraps its content in height. Elevation is 4 pixels, not dp. The background goes through the
     * dark-mode helper, so it is tinted only in dark theme.
     */
    fun getDefaultPopupWindow(activity: Activity, contentView: View, backgroundResource: Int, tintColorResource: Int): PopupWindow {
        var backgroundResource = backgroundResource
        var tintColorResource = tintColorResource
        if (backgroundResource == 0) {
            backgroundResource = R.drawable.popupwindow_bg
        }
        if (tintColorResource == 0) {
            tintColorResource = R.color.fifteen_percent_white
        }
        val popupWindow = PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(getDrawableWithDarkModeSupport(activity, backgroundResource, tintColorResource))
        popupWindow.elevation = 4F

        return popupWindow
    }

    /**
     * Width and height default to the display size in pixels. The popup opens at the anchor's
     * bottom-left corner with no offset, and the layout mode is set after it has been shown.
     */
    fun showDefaultPopupWindow(activity: Activity, contentView: View, anchorView: View, backgroundResource: Int = 0, tintColorResource: Int = 0, width: Int? = null, height: Int? = null): PopupWindow {
        val display = activity.windowManager.defaultDisplay
        val widthThatNeeded: Int = width ?: display.width
        val heightThatNeeded: Int  = height ?: display.height
        val popupWindow = getDefaultPopupWindow(activity, contentView, backgroundResource, tintColorResource)
        popupWindow.showAsDropDown(anchorView, 0, 0)
        popupWindow.setWindowLayoutMode(widthThatNeeded, heightThatNeeded)
        return popupWindow
    }

    /**
     * Overload without size arguments, so Java callers can omit width and height.
     */
    fun showDefaultPopupWindow(activity: Activity, contentView: View, anchorView: View, backgroundResource: Int, tintColorResource: Int): PopupWindow {
        return showDefaultPopupWindow(activity, contentView, anchorView, backgroundResource, tintColorResource, null, null)
    }

    /**
     * Color.valueOf needs API 26. The channels are floats from 0 to 1, so opaque red comes out as
     * "rgba(255.0, 0.0, 0.0, 1.0)", with decimal parts that CSS accepts.
     */
    fun getCSSColorString(color: Int): String {
        val colorObj = Color.valueOf(color)
        return "rgba("+colorObj.red()*255+", "+colorObj.green()*255+", "+colorObj.blue()*255+", "+colorObj.alpha()+")"
    }

    fun getThemeTextColor(context: Context): Int {
        // Falls back to theme 1 when no application is open.
        val themeColor = if (ZOHOCreator.currentApplication != null) ZOHOCreator.currentApplication!!.themeColor else 1
        return getThemeTextColor(themeColor, context)
    }

    /**
     * Maps the application's theme index to a text colour resource. Index 11 reads
     * colorPrimaryForText from the context's theme and falls back to colour one if there is none,
     * and 1000 uses the custom theme colour. Any unlisted index, 0 included, also gives colour
     * one.
     */
    fun getThemeTextColor(themeColor: Int, context: Context): Int {
        val resources = context.resources
        val color: Int = when (themeColor) {
            1 ->
                ContextCompat.getColor(context, R.color.theme_text_color_one)
            2 ->
                ContextCompat.getColor(context, R.color.theme_text_color_two)
            3 ->
                ContextCompat.getColor(context, R.color.theme_text_color_three)
            4 ->
                ContextCompat.getColor(context, R.color.theme_text_color_four)
            5 ->
                ContextCompat.getColor(context, R.color.theme_text_color_five)
            6 ->
                ContextCompat.getColor(context, R.color.theme_text_color_six)
            7 ->
                ContextCompat.getColor(context, R.color.theme_text_color_seven)
            8 ->
                ContextCompat.getColor(context, R.color.theme_text_color_eight)
            9 ->
                ContextCompat.getColor(context, R.color.theme_text_color_nine)
            10 ->
                ContextCompat.getColor(context, R.color.theme_text_color_ten)
            11 -> context.getZCAndroidTheme()?.colorPrimaryForText ?: ContextCompat.getColor(context, R.color.theme_text_color_one)
            1000 ->
                ContextCompat.getColor(context, R.color.theme_color_custom)
            else -> ContextCompat.getColor(context, R.color.theme_text_color_one)
        }
        return color
    }

    fun getThemeColorForMenuIcon(context: Context): Int {
        return getThemeColorForMenuIcon(context, ZOHOCreator.currentApplication?.themeColor ?: 1)
    }

    /**
     * Menu icons use the same colour as theme text, so changing getThemeTextColor changes both.
     */
    fun getThemeColorForMenuIcon(context: Context, themeColor: Int): Int {
        return getThemeTextColor(themeColor, context)
    }

    fun getFontFamilyBaseFolder(context: Context, fontFamily: String): File {
        // Fonts are kept under the cache directory, which the system may clear, so callers must
        // handle a missing folder.
        return File(context.cacheDir,"fonts" + File.separator + fontFamily)
    }

    /**
     * The version file sits inside the family folder and is removed along with it.
     */
    fun getFontVersionFile(fontFamilyBaseFolder: File): File {
       return File(fontFamilyBaseFolder,"version.txt")
    }

    fun isDarkModeApplied(context: Context): Boolean {

        // Reads only the night bits of uiMode; an undefined night mode counts as light.
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            else -> false
        }
    }

    fun getCompanyLogoDirectoryBaseFolder(context: Context): File {
        return File(context.cacheDir,"Company Logos")
    }

    fun getCompanyLogoFile(context: Context, fileName: String): File {
        // fileName is joined onto the path as given; a name containing separators would point into
        // subfolders.
        return File(context.cacheDir,"Company Logos" + File.separator + fileName)
    }

    fun createLightModeAndroidContext(context: Context): Context {
        // The configuration is copied so the context's own resources stay unchanged. The returned
        // context resolves resources in day mode.
        val lightConfig = Configuration(context.resources.configuration)
        lightConfig.uiMode = Configuration.UI_MODE_NIGHT_NO
        return context.createConfigurationContext(lightConfig)
    }

    /**
     * Same answer as isDarkModeApplied; the UNDEFINED case is listed but also gives false.
     */
    fun isDarkMode(context: Context): Boolean {
       return when(context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false
            else ->false
        }
    }

    fun isSameDay(dayOne: Calendar, dayTwo: Calendar) : Boolean {
        // Each Calendar's fields are read in its own time zone, so two calendars for the same
        // instant in different zones can compare as different days.
        return dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR) && dayOne.get(Calendar.DAY_OF_YEAR) == dayTwo.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * The action view is inflated from a layout on every call. Its width of 48dp becomes pixels by
     * density, for example 48 × 2.75 = 132px on a device with density 2.75.
     */
    fun setNavigationMenuIconView(mActivity: ZCBaseActivity, menuItem: MenuItem, iconId: String, count: Int, iconColor: Int, badgeTextColor: Int, badgeBackgroundColor: Int): View {
        menuItem.setActionView(R.layout.layout_for_menu_icon_new)
        val menuIconView = menuItem.actionView
        setPropertiesToMenuIconView(mActivity, menuIconView, iconId, count, iconColor, badgeTextColor, badgeBackgroundColor)

        // 48dp wide, full action bar height
        val params = ActionBar.LayoutParams((48 * mActivity.resources.displayMetrics.density).toInt(), ActionBar.LayoutParams.MATCH_PARENT)
        menuIconView.layoutParams = params
        return menuIconView
    }

    /**
     * The badge background must be a GradientDrawable or the cast throws. It is mutated before
     * recolouring so that other views using the same background keep their colour. A count of zero
     * or less hides the badge, and a positive count shows it as plain digits.
     */
    fun setPropertiesToMenuIconView(context: Context, menuIconView: View, iconId: String, count: Int, iconColor: Int, badgeTextColor: Int, badgeBackgroundColor: Int) {
        val drawableIcon = menuIconView.findViewById<ZCCustomTextView>(R.id.actionbar_menu_image)
        val cartCountText = menuIconView.findViewById<ZCCustomTextView>(R.id.actionbar_notifcation_textview)
        cartCountText.setIsFixedFontSize(true)
        drawableIcon.text = iconId
        drawableIcon.setTextColor(iconColor)
        cartCountText.setTextColor(badgeTextColor)
        val bgShape = cartCountText.background.mutate() as GradientDrawable
        bgShape.setColor(badgeBackgroundColor)
        cartCountText.background = bgShape
        if (count <= 0) {
            cartCountText.visibility = View.GONE
        } else {
            cartCountText.visibility = View.VISIBLE
            cartCountText.text = count.toString()
        }
    }

    fun openAppInPlayStore(activity: ZCBaseActivity) {
        // Tries the store app's market URI first. When no app can handle it, the same listing
        // opens as a web page through a chooser.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + activity.packageName)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.generalinfo_choosermessage_choosetocompleteaction)))
        }
    }

    /**
     * Produces a 30dp square with 4dp rounded corners, filled with bgColor and with the font icon
     * drawn on top. At density 3 this is a 90×90px bitmap with a 12px corner radius. The canvas is
     * clipped to the rounded path before filling, so the corners stay transparent.
     */
    fun getFontIconAsBitmap(context: Context, iconUnicode: String, bgColor: Int, iconColor: Int): Bitmap {
        val widthInDp = ZCBaseUtil.dp2pxFloat(30, context)
        val heightInDp = ZCBaseUtil.dp2pxFloat(30, context).toInt()
        val radiusInDp = ZCBaseUtil.dp2pxFloat(4, context)

        val bitmap = Bitmap.createBitmap(heightInDp, heightInDp, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)

        // Create a path for the rounded rectangle
        val path = Path().apply {
            val rect = RectF(0f, 0f, widthInDp, widthInDp)
            addRoundRect(rect, radiusInDp, radiusInDp, Path.Direction.CW)
        }

        val canvas = Canvas(bitmap).apply {
            clipPath(path)
            drawColor(bgColor)
        }
        FontIconDrawable(context, "fonticon.ttf", iconUnicode, 10, iconColor,1).run {
            setBounds(0, 0, heightInDp, heightInDp)
            draw(canvas)
        }
        return bitmap
    }

    fun getAppThemeColorFromContext(context: Context): Int {
        // Throws if the context carries no app theme.
        return context.getZCAndroidTheme()!!.colorPrimary
    }

    fun getColorOnAppThemeColor(context: Context): Int {
        return context.getZCAndroidTheme()!!.textColorOnPrimary
    }

    /**
     * Values starting with "#" are parsed by Color.parseColor, which throws
     * IllegalArgumentException on bad hex. Values starting with "theme" give the app's primary
     * colour, and anything else gives defaultColor.
     */
    fun convertColorFromZCTheme(context: Context, colorStr: String, defaultColor: Int = Color.WHITE): Int {
        return when {
            colorStr.startsWith("#") -> Color.parseColor(colorStr)
            colorStr.startsWith("theme") -> getAppThemeColorFromContext(context)
            else -> defaultColor
        }
    }

    /**
     * Converts CSS-style hex into the forms Android accepts before parsing. "#abc" becomes
     * "#aabbcc", and "#abcd" moves its alpha to the front as "#ddaabbcc". The 8-digit "#11223344",
     * read as RRGGBBAA, becomes "#44112233". Other lengths are passed through unchanged, and any
     * parse failure returns defaultColor.
     */
    fun parseColor(colorValue: String, defaultColor: Int): Int {
        var colorStr = colorValue
        return try {
            if (colorStr.startsWith("#")) {
                when (colorStr.length) {
                    4, 5 -> {
                        var newColorStr = "#"
                        if (colorStr.length == 5) {
                            newColorStr = "#" + colorStr[4].toString() + colorStr[4]
                        }
                        for (i in 1..3) {
                            val c = colorStr[i]
                            newColorStr += c.toString() + c
                        }
                        colorStr = newColorStr
                    }

                    9 -> {
                        colorStr = "#" + colorStr[7].toString() + colorStr[8] + colorStr.substring(1, 7)
                    }
                }
            }
            Color.parseColor(colorStr)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            defaultColor
        }
    }

    /**
     * Moves the badge to the left side of the icon by anchoring its right edge to the vertical
     * guideline. The constraint set is cloned from the layout so every other constraint stays as
     * it is.
     */
    fun convertNotificationCountIconToLeft(rootLayout: ConstraintLayout) {
        val constraintSet = ConstraintSet().apply {
            clone(rootLayout)
            clear(R.id.actionbar_notifcation_textview, ConstraintSet.LEFT)
            connect(
                R.id.actionbar_notifcation_textview,
                ConstraintSet.RIGHT,
                R.id.actionbar_menu_vertical_guideline,
                ConstraintSet.LEFT
            )
        }
        constraintSet.applyTo(rootLayout)
    }

    /**
     * Result of getComponentMatchingLinkName; component is null when only a section's link name
     * matched.
     */
    class ZCComponentSearchInfo(val component: ZCComponent?, section: ZCSection?)

    /**
     * Filters the given list in place and returns that same list. Every application, including
     * those later removed, has its current environment set to PRODUCTION. Applications with a null
     * or empty environment list are kept.
     */
    fun filterOnlyProductionApplicationList(appList: MutableList<ZCApplication>): MutableList<ZCApplication>{
        val iterator = appList.iterator()
        while (iterator.hasNext()) {
            val application = iterator.next()
            application.currentEnvironment = ZCEnvironment.PRODUCTION
            if (!application.listOfEnvironments.isNullOrEmpty() && !application.listOfEnvironments!!.contains(ZCEnvironment.PRODUCTION)) {
                iterator.remove()
            }
        }
        return appList
    }

    /**
     * The copy takes the given application or, when that is null, the component's own. It is
     * created with -1 and the source's query string before the remaining properties are copied
     * over. A component with a null type throws.
     */
    fun cloneZCComponent(application: ZCApplication?, component: ZCComponent?): ZCComponent?{
        if(component==null){
            return null
        }
        else{
            val clonedComponent = ZCComponent(
                application ?: component.zcApp,
                component.type!!,
                component.componentName,
                component.componentLinkName,
                -1,
                component.queryString
            )
            ZCBaseUtil.setComponentProperties(component,clonedComponent)
            return clonedComponent
        }

    }

    /**
     * Sections are scanned in order. Within each section, visible components are checked before
     * hidden ones (hidden only when searchHiddenComponents is set), and the first component match
     * stops the search. A section whose own link name matches is remembered separately, and a
     * later match replaces an earlier one. For example, "orders" matching only a section name
     * returns info with a null component. Null means neither kind of match was found.
     */
    fun getComponentMatchingLinkName(
        sectionList: List<ZCSection>,
        compLinkName: String,
        searchHiddenComponents: Boolean
    ):
            ZCComponentSearchInfo?{
        var component: ZCComponent?=null
        var sectionMatchingTitle: ZCSection?=null

        for (tempSection in sectionList) {
            val sectionComponents = tempSection.components

            if (tempSection.sectionLinkName == compLinkName) {
                sectionMatchingTitle = tempSection
            }

            for (tempComp in sectionComponents) {
                if (tempComp.componentLinkName == compLinkName) {
                    component = tempComp
                    break
                }
            }
            if (component != null)
                break

            if (searchHiddenComponents) {
                val hiddenComponent = tempSection.hiddenComponents
                for (tempComp in hiddenComponent) {
                    if (tempComp.componentLinkName == compLinkName) {
                        component = tempComp
                        break
                    }
                }
                if (component != null)
                    break
            }


        }
        if(component==null && sectionMatchingTitle==null){
            return null
        }
        else{
            return ZCComponentSearchInfo(component, sectionMatchingTitle)
        }
    }

    /**
     * Compares the given name against section link names only and returns the first match, or
     * null.
     */
    fun findSectionUsingLinkName(sectionList: List<ZCSection>, compLinkName: String)
            : ZCSection? {
        var section: ZCSection? = null
        for (tempSection in sectionList) {
            val sectionLinkName = tempSection.sectionLinkName
            if (sectionLinkName == compLinkName) {
                section = tempSection
                break
            }
        }
        return section
    }

    /**
     * The override reads this.useImageCaching on each request, so the value set just after
     * creation applies to every request. A null return lets the WebView load the URL itself.
     */
    fun getCustomWebViewClientToInterceptRequest(application: ZCApplication?, useImageCaching: Boolean): WebViewClient {
        val webViewClient: ZCCustomWebViewClient = object : ZCCustomWebViewClient(application) {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return shouldInterceptRequestMethod(view, request.url.toString(), application, this.useImageCaching)
            }
        }
        webViewClient.useImageCaching = useImageCaching
        return webViewClient
    }

    fun shouldInterceptRequestMethod(view: WebView, url: String, application: ZCApplication?, useImageCaching: Boolean): WebResourceResponse? {
        return interceptWebviewUrlandTransformRequest(view,url,application,useImageCaching)
    }

    /**
     * Only URLs that JSONParserKt turns into a creator file download pair are intercepted; for any
     * other URL, null lets the WebView load it normally.
     */
    fun interceptWebviewUrlandTransformRequest(view: WebView, url: String, application: ZCApplication?, useImageCaching: Boolean):WebResourceResponse?{
        val urlPair = JSONParserKt.getCreatorFileDownloadUrlPair(url, application)
        if (urlPair == null) {
            return null
        } else {
            return interceptWebviewUrlRequest(view,urlPair.toURLString(),urlPair.headers,useImageCaching)
        }
    }

    /**
     * Tries, in order: a cached summary image, a cached audio/video file named by the filepath
     * parameter, then a network fetch with auth. A fetched image may be stored in the cache, and
     * fetched audio or video may be cached and served from disk. Any exception gives null, and the
     * WebView then loads the URL itself.
     */
    fun interceptWebviewUrlRequest(view: WebView, url: String, headers: Map<String, String>?,useImageCaching: Boolean): WebResourceResponse? {
        try {
            if (useImageCaching && url.contains("DownloadFileFromMig.do")) {
                val inputStream = StorageUtil.getSummaryImageFileInputStreamIfAvailable(
                    view.context, URL(url), "",
                    false
                )
                inputStream?.let {
                    return WebResourceResponse("", "", inputStream)
                }
            }
            val fileNameFromCreatorUrl = getFileNameFromCreatorUrl(url,false)
            if(!fileNameFromCreatorUrl.isNullOrBlank()) {
                val cacheDir  = getWebViewFileCacheDir(view.context)
                val cacheFile = File(cacheDir, fileNameFromCreatorUrl)
                // The containment check rejects file names that resolve outside the cache folder,
                // such as "../x", before any file is read.
                if(isFileInsideDirectory(cacheDir, cacheFile) && cacheFile.exists()){
                    return getWebResourceResponseForAudioVideoRequest(cacheFile)
                }
            }
            // WebView calls shouldInterceptRequest off the UI thread, so blocking here until the
            // token is fetched on the IO dispatcher stalls only that request.
            val authToken: String? = if (ZOHOCreator.oAuthImplementationEnabled) {
               runBlocking {
                    CoroutineScope(Dispatchers.IO).async {
                        ZOHOCreator.zcoAuthHelper?.getAccessToken()
                    }.await()
                }
            } else {
                ZOHOCreator.getZohoUser(true)?.authToken
            }

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", authToken)
            connection.setRequestProperty("User-Agent", ZOHOCreator.userAgentString)
            ZOHOCreator.buildConfiguration?.let {
                connection.setRequestProperty("AGENT-TYPE", it.agentType)
            }
            // Caller headers are set after the built-in ones, so a caller header with the same
            // name replaces the built-in value.
            headers?.let {
                val iterator: Iterator<Map.Entry<String, String>> = it.entries.iterator()
                while (iterator.hasNext()) {
                    val entry: Map.Entry<String, String> = iterator.next()
                    connection.setRequestProperty(entry.key,entry.value)
                }
            }
            connection.connect()

            var inputStream:InputStream? = null
            // When storing the image fails or gives null, the code below falls back to streaming
            // the live response.
            if (useImageCaching && url.contains("DownloadFileFromMig.do")) {
                inputStream = StorageUtil.storeSummaryImageFromInputStreamAndGetFileInputStream(
                    view.context, connection, "",
                    false
                )
            }
            if(inputStream == null){
                inputStream = connection.inputStream
                // Non-media responses give null here and are returned as a plain stream below.
                val response = handleWebviewAudioVideoRequest(view.context, connection, inputStream)
                response?.let { return it }
            }
            return WebResourceResponse("", "", inputStream)
        } catch (e: java.lang.Exception) {
            Log.e("", e.toString())
            return null
        }
    }

    /**
     * Acts only on audio/ and video/ content types. The body is copied into a timestamped partial
     * file in the WebView cache folder and renamed to the final name afterwards. The final name
     * comes from the filepath parameter, or from the current time when that is missing or escapes
     * the folder. Returns a response for the cached file, or null when nothing was cached.
     */
    @Throws(FileNotFoundException::class)
    fun handleWebviewAudioVideoRequest(context: Context, urlConnection: HttpURLConnection, inputStream: InputStream): WebResourceResponse? {
        val contentType = urlConnection.contentType
        if(contentType!=null && contentType.run { contains("audio/") ||contains("video/") }){
            val cacheDir = getWebViewFileCacheDir(context)
            if(!cacheDir.exists()){
                cacheDir.mkdir()
            }
            var fileName = getFileNameFromCreatorUrlQueryString(urlConnection.url.query,false)
            if(fileName==null || !isFileInsideDirectory(cacheDir, File(cacheDir, fileName))){
                fileName = System.currentTimeMillis().toString()
            }
            val cachedFile = File(cacheDir, fileName)
            // The timestamp prefix keeps two concurrent downloads of the same file from writing to
            // the same partial file.
            val partialFileName = System.currentTimeMillis().toString()+"_"+fileName
            val partiallyCachedFile = File(cacheDir, partialFileName)
            if(!isFileInsideDirectory(cacheDir, partiallyCachedFile)){
                return null
            }
            var outputStream: FileOutputStream? =null
            try {
                outputStream = FileOutputStream(partiallyCachedFile)

                val buffer = ByteArray(8 * 1024)
                var byteCount:Int
                var isDownloadCompleted = false
                while (true) {
                    byteCount = inputStream.read(buffer)
                    if (byteCount == -1) {
                        isDownloadCompleted = true
                        break
                    }
                    outputStream.write(buffer, 0, byteCount)
                    // If another request finished caching the same file meanwhile, copying stops
                    // early. The partial file is then deleted and the existing file is served.
                    if (cachedFile.exists()) {
                        break
                    }
                }
                if (!isDownloadCompleted) {
                    outputStream.close()
                    StorageUtil.deleteFile(partiallyCachedFile)
                }
            } catch (e: Exception) {
                Log.e("UtilKt", e.message ?: "Unable to download file in webview..")
                StorageUtil.deleteFile(partiallyCachedFile)
            } finally {
                try {
                    outputStream?.close()
                }catch (io: IOException){
                    Log.e("UtilKt", io.message ?: "")
                }
                // On a finished copy the partial file still exists and becomes the cached file.
                // After an early stop or a failure it has already been deleted, so nothing is
                // renamed.
                if(partiallyCachedFile.exists()){
                    partiallyCachedFile.renameTo(cachedFile)
                }
            }
            if(cachedFile.exists()){
               return getWebResourceResponseForAudioVideoRequest(cachedFile)
            }
        }
        return null
    }

    /**
     * The accept-ranges header tells the WebView's media player that it may request byte ranges of
     * the file.
     */
    @Throws(FileNotFoundException::class)
    fun getWebResourceResponseForAudioVideoRequest(cacheFile: File): WebResourceResponse{
        val fileLength = cacheFile.length().toInt()
        val response = WebResourceResponse("","", WebViewResponseStream(cacheFile.inputStream(), fileLength))
        val headers = HashMap<String,String>()
        headers["accept-ranges"] = "bytes"
        response.responseHeaders = headers
        return response
    }

    /**
     * Created by handleWebviewAudioVideoRequest when it is first needed; other methods only read
     * from it.
     */
    fun getWebViewFileCacheDir(context: Context): File{
        return File(context.cacheDir,"webview_temp_files")
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. The appended separator
     * stops "/cache/dirX" from counting as inside "/cache/dir", and the directory itself does not
     * count as inside. An IOException counts as outside.
     */
    private fun isFileInsideDirectory(directory: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Does nothing when the cache folder has not been created. Otherwise the check is launched on
     * the main dispatcher and this method returns without waiting for it.
     */
    fun deleteWebviewCacheFilesIfSizeExceeds(context: Context){
        val cacheDir  = getWebViewFileCacheDir(context)
        if(cacheDir.exists()){
            CoroutineScope(Dispatchers.Main).launch {
                webviewCacheSizeCheck(cacheDir)
            }
        }
    }

    /** A file value's name as shown: the last part of its path, less the prefix up to its first "_" ("/1234_report.pdf" shows "report.pdf"). */
    fun getFileDisplayName(filePath: String): String = filePath.substringAfterLast('/').let { it.substringAfter('_', it) }

    /**
     * Everything after the first "?" is treated as the query. For ".../x?filepath=/1700_a.mp4&y=1"
     * this gives "1700_a.mp4", or "a.mp4" with removeTimeStamp. URLs without "?" give null.
     */
    fun getFileNameFromCreatorUrl(creatorFileUrl: String, removeTimeStamp: Boolean): String?{
        if(creatorFileUrl.contains("?")){
            val queryString = creatorFileUrl.substring(creatorFileUrl.indexOf ("?")+1)
            return getFileNameFromCreatorUrlQueryString(queryString,removeTimeStamp)
        }
        return null
    }

    /**
     * The query is split on "&", and the first parameter starting with "filepath=" that yields a
     * name wins. The leading slash is dropped, and the value is not URL-decoded, so sequences such
     * as %20 stay as they are. With removeTimeStamp, everything up to the first "_" is dropped, so
     * "123_b.png" becomes "b.png".
     */
    private fun getFileNameFromCreatorUrlQueryString(queryString: String?, removeTimeStamp: Boolean): String?{
        if(queryString!=null){
            queryString.split("&").forEach {
                if(it.startsWith("filepath=")){
                    var path = it.substring(9)
                    if(path.startsWith("/")){
                        path = path.substring(1)
                    }
                    if(removeTimeStamp){
                        val slashIndex = path.indexOf("_")
                        val startIndex = slashIndex+1
                        // Without a timestamp prefix, keep looking at the remaining parameters
                        if(startIndex != 0) {
                            return path.substring(startIndex)
                        }
                    } else {
                        return path
                    }
                }
            }
        }
        return null
    }

    /**
     * The resource is decoded into a bitmap and wrapped as a circular, anti-aliased drawable, so
     * the image is cropped to a circle.
     */
    fun getDefaultPlaceholderCircularDrawable(context: Context, placeHolderDrawableId: Int = R.drawable.ic_imageplaceholder): RoundedBitmapDrawable {
        return RoundedBitmapDrawableFactory.create(
            context.resources,
            BitmapFactory.decodeResource(context.resources,placeHolderDrawableId)
        ).apply{
            setAntiAlias(true)
            isCircular = true
        }
    }

    /**
     * Text is accepted if it parses as a JSON object or, failing that, as an array. Null or blank
     * text and bare values such as "123" give false.
     */
    fun isValidJSON(textToValidate: String?): Boolean {
        try {
            if(textToValidate==null || textToValidate.isBlank()){
                return false
            }
            val jsonObj = JSONObject(textToValidate)
        } catch (ex: JSONException) {
            try {
                val jsonArray = JSONArray(textToValidate)
            } catch (ex1: JSONException) {
                return false
            }
        }
        return true
    }

    /**
     * Subtracts the app-usable height from the real display height; for example, 2400 − 2274 gives
     * 126px. Only the vertical axis is measured.
     */
    fun getNavigationBarHeight2(context: Context): Int{
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val actualSize: Point = Point()
        display.getSize(actualSize)
        val displayPoint = Point()
        display.getRealSize(displayPoint) // this is the real display size
        return displayPoint.y-actualSize.y
    }

    /**
     * The adapter's own listener is null. Instead, clicks are handled on the list view, which
     * exists once create() has applied the builder. A click passes the chosen item to the listener
     * and then dismisses the dialog. Cancel just closes it.
     */
    fun showAlertDialogForShowingOptions(context: Context, items: List<ValueAndIconPair>, optionClickedListener: OnOptionClickedListener) {
        val selectionTypesAlert = AlertDialog.Builder(context)
        selectionTypesAlert.setAdapter(OptionsDialogListAdapter(context, items), null)
        selectionTypesAlert.setNegativeButton(
            context.getString(R.string.ui_label_cancel),
            null
        )
        val selectionTypesDialog = selectionTypesAlert.create()
        ZCBaseUtil.customizeTextInAlertDialog(selectionTypesDialog, context)
        selectionTypesDialog.listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, l: Long ->
            val selectedOption = items[position]
            optionClickedListener.onOptionClick(selectedOption)
            selectionTypesDialog.dismiss()
        }
        selectionTypesDialog.show()
    }

    /**
     * Receives the item that was clicked in showAlertDialogForShowingOptions.
     */
    interface OnOptionClickedListener {
        fun onOptionClick(option: ValueAndIconPair)
    }

    /**
     * The extension is taken from the URL. Svg, web fonts and JavaScript get fixed types, and
     * other extensions use the platform's MIME map. An unknown extension gives null.
     */
    fun getMimeType(url:String?):String?{
        val type = when(MimeTypeMap.getFileExtensionFromUrl(url)){
            "svg"-> "image/svg+xml"
            "eot"-> "application/vnd.ms-fontobject"
            "woff"-> "application/font-woff"
            "woff2"-> "application/font-woff2"
            "ttf"-> "application/x-font-ttf"
            "js"-> "text/javascript"
            else -> {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
            }
        }
        return type
    }

    /**
     * The value is read straight from the named preference file, so a missing key returns
     * defValue.
     */
    fun getIntFromPreferences(context: Context, prefName: String, key: String, defValue: Int): Int {
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return editor!!.getInt(key, defValue)
    }

    fun getLongFromPreferences(context: Context, prefName: String, key: String, defValue: Long): Long {
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return editor!!.getLong(key, defValue)
    }

    /**
     * commit writes synchronously before returning, unlike the apply calls used during sign-out.
     */
    fun putIntToPreferences(context: Context, prefName: String, key: String, value: Int) {
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor!!.putInt(key, value)
        editor.commit()
    }

    fun putBooleanToPreferences(context: Context, prefName: String, key: String, value: Boolean) {
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor!!.putBoolean(key, value)
        editor.commit()
    }

    /**
     * show() is called before styling, so the buttons exist when getButton is used. Positive and
     * neutral have no listener and simply close the dialog when clicked; callers that need to act
     * must attach listeners to the returned dialog's buttons. Button colours change only when an
     * application is open and the context is an Activity, and offline activities use theme colour
     * two.
     */
    fun showAlertDialogWithThreeButtons(
        context: Context,
        title: String?,
        message: String,
        positiveButtonText: String,
        neutralButtonText: String,
        negativeButtonText: String,
        moveToNeutralAndNegativeOptions: Boolean
    ): AlertDialog {

        val alertBuilder = AlertDialog.Builder(context, 0)
        if (title != null && !title.isBlank()) {
            alertBuilder.setTitle(title)
        }
        alertBuilder.setMessage(message)
        alertBuilder.setPositiveButton(positiveButtonText, null)
        alertBuilder.setNegativeButton(negativeButtonText) { dialog, id -> dialog.dismiss() }
        alertBuilder.setNeutralButton(neutralButtonText, null)

        val customDialogAlert = alertBuilder.show()
        if (ZOHOCreator.currentApplication != null && context is Activity) {
            val textColor: Int
            if (context is ZCBaseActivity && context.isOfflineMode) {
                textColor = ContextCompat.getColor(context, R.color.theme_text_color_two)
            } else {
                textColor = getThemeTextColor(context)
            }
            customDialogAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor)
            customDialogAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor)
            customDialogAlert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(textColor)

        }
        ZCBaseUtil.customizeTextInAlertDialog(customDialogAlert, context)
        // Adds a full-width, 1px-tall view to the buttons' LinearLayout and right-aligns all three
        // buttons.
        if (moveToNeutralAndNegativeOptions) {
            val linearLayout = customDialogAlert.getButton(AlertDialog.BUTTON_POSITIVE).parent
            if (linearLayout is LinearLayout) {
                val view = View(context)
                linearLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                customDialogAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
                customDialogAlert.getButton(AlertDialog.BUTTON_POSITIVE).setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
                customDialogAlert.getButton(AlertDialog.BUTTON_NEUTRAL).setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
            }
        }
        // Touching outside does not close the dialog; only a button or back does.
        customDialogAlert.setCanceledOnTouchOutside(false)
        return customDialogAlert
    }

    fun createNewCustomTextView(mActivity: Context, textColor: Int, textStyle: ZCCustomTextStyle?, gravity: Int, text: String?, textSize: Int): ZCCustomTextView {
        val customTextView = ZCCustomTextView(mActivity, null)
        customTextView.setTextColor(textColor)
        customTextView.setTextStyle(textStyle)
        customTextView.setGravity(gravity)
        customTextView.text = text
        // textSize is in sp, so it follows the user's font scale.
        customTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
        return customTextView
    }

    /**
     * The content is laid out edge to edge and both system bars are hidden. A swipe shows them
     * briefly, and they hide again on their own. showSystemUIForActivity undoes both steps.
     */
    fun hideSystemUIForActivity(window: Window, contentView: View) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, contentView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    fun showSystemUIForActivity(window: Window, contentView: View) {
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, contentView).let { controller -> controller.show(WindowInsetsCompat.Type.systemBars()) }
    }

    /**
     * The path ends with a separator. It lies under zc_media_files_cache, which sign-out clears
     * through StorageUtil.
     */
    fun getMediaCapturePathForWebview(context: Context) = context.filesDir.toString() + File.separator + "zc_media_files_cache" + File.separator + "webview_captured_media" + File.separator

    /**
     * Blank values are returned as is. Otherwise the value is form-encoded in UTF-8, so "a b&c"
     * becomes "a+b%26c", with spaces turned into "+" rather than "%20".
     */
    fun getUrlEncodedValue(value: String) : String{
      if(value.isBlank()){
          return value
      }
      var encodedValue = value
      try {
          encodedValue = URLEncoder.encode(encodedValue, "UTF-8") ?: value
      }catch (e:UnsupportedEncodingException){
      }
      return encodedValue
    }

    fun isStratusAPISupportedForAR(): Boolean {
        return ZCBaseDelegate.getHelper(UIProjectHelper::class.java).isStratusAPISupportedForAR()
    }
}

private fun webviewCacheSizeCheck(webViewFileCacheDirectory: File){

}
