/*
 * Routes an incoming link in two stages. handle(uri) either parks the link in a fresh start intent
 * and finishes the current activity, or opens it at once. handle(intent), called on the restarted
 * activity, takes the parked link out and opens it. Both stages end in open, which parses the link
 * again with CreatorDeepLinkingUrlParser and, by the parsed type, picks the dashboard, the browser
 * tab or the in-app open-url path.
 */
package com.zoho.creator.a.deeplinking

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.SplashScreen
import com.zoho.creator.a.ZohoCreatorDashBoardActivity
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.OpenUrlUtil
import com.zoho.creator.ui.base.ZCBaseActivity

/**
 * Opens a link that started the app: a component (through the activity's open-url interceptor),
 * the application list, or a page the app does not show (in the browser). A signed-out user signs
 * in first: the link waits in the sign-in screen's intent (the deep linking bundle); so does a link
 * to the application list, which needs the signed-in user that the splash's start loads.
 */
class DeepLinkingUrlHandler(
    private val activity: ZCBaseActivity,
    private val currentApplication: ZCApplication?,
    private val isFromOnPremise: Boolean,
    private val asyncProperties: AsyncProperties
) {

    companion object {
        const val DEEPLINKING_BUNDLE = "com.zoho.creator.a.DEEPLINKING_BUNDLE"
        private const val DEEPLINKING_URL = "DEEPLINKING_URL"

        @JvmStatic
        fun isDeepLinkingBundleExists(intent: Intent?): Boolean {
            // False for a null intent, a missing bundle or a bundle without the link; these are
            // the same two keys that handle writes.
            return intent?.getBundleExtra(DEEPLINKING_BUNDLE)?.getString(DEEPLINKING_URL) != null
        }
    }

    fun handle(uri: Uri): Boolean {
        // This parse only decides whether to defer; open parses the link once more rather than
        // reusing this result.
        if (!ZOHOUser.isUserLoggedIn() || CreatorDeepLinkingUrlParser(currentApplication).parse(uri).urlInfo is CreatorDashboardUrl) {
            val bundle = Bundle()
            bundle.putString(DEEPLINKING_URL, uri.toString())
            // On premise the link comes back to the same activity class; otherwise it goes through
            // the splash screen.
            val intent = Intent(activity, if (isFromOnPremise) activity.javaClass else SplashScreen::class.java)
            intent.putExtra(DEEPLINKING_BUNDLE, bundle)
            intent.putExtra("DEEPLINKING_SERVER_URL", uri.authority)
            activity.startActivity(intent)
            activity.finish()
            return true
        }
        return open(uri)
    }

    /** Opens the link that waited for the sign-in. */
    fun handle(intent: Intent): Boolean {
        val url = intent.getBundleExtra(DEEPLINKING_BUNDLE)?.getString(DEEPLINKING_URL) ?: return false
        // Removing the extra makes a second call with the same intent return false instead of
        // opening the link twice.
        intent.removeExtra(DEEPLINKING_BUNDLE)
        return open(Uri.parse(url))
    }

    private fun open(uri: Uri): Boolean {
        val urlInfo = CreatorDeepLinkingUrlParser(currentApplication).parse(uri).urlInfo
        when (urlInfo) {
            is CreatorDashboardUrl -> {
                val intent = Intent(activity, ZohoCreatorDashBoardActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
            is UnSupportedUrl, is ConfirmOrResetPasswordUrlInfo, is OpenUrlUtil.UnHandledUrl -> {
                MobileUtil.openChromeTab(activity, urlInfo.openUrlString)
                activity.finish()
            }
            else -> {
                // The link opens outside any application: the one it names becomes the current one.
                if (urlInfo is OpenUrlUtil.OpenUrlInfo && !urlInfo.appLinkName.isEmpty()) {
                    ZOHOCreator.currentApplication = OpenUrlUtil.getZCApplicationFromOpenUrlInfo(urlInfo)
                }
                // Unlike the other branches, this one leaves the current activity running.
                OpenUrlUtil.openUrl(activity, null, urlInfo.openUrlString, ZCOpenUrl.WindowType.NEW_WINDOW, null, null, -1, null, null)
            }
        }
        // Every path returns true, so handle(uri) does too; only handle(intent) can return false.
        return true
    }
}
