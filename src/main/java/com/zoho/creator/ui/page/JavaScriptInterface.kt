/*
 * JavaScript in a WebView calls these methods off the main thread, so each one posts its work to
 * the activity's UI thread. openURL delegates to ZCBaseUtil.openUrl in a new window tied to the
 * fragment, while handleClickToOptions lets any app that can view the URI open it.
 */
package com.zoho.creator.ui.page

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment

class JavaScriptInterface(private val mActivity: ZCBaseActivity,
                          private val zcFragment: ZCFragment) {

    @JavascriptInterface
    @Throws(ZCException::class)
    public fun openURL(url: String?) {
        mActivity.runOnUiThread(Runnable {
            ZCBaseUtil.openUrl(url, mActivity, null, ZCOpenUrl.WindowType.NEW_WINDOW, "",
                27, false, null,
                false, zcFragment, null, false)
        })
    }

    @JavascriptInterface
    public fun handleClickToOptions(options: String?) {
        mActivity.runOnUiThread(Runnable {
            try {
                val browserIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(options))
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector leaves the URI alone to pick the target app, and
                // only apps that accept browsable links qualify.
                browserIntent.setComponent(null)
                browserIntent.setSelector(null)
                mActivity.startActivity(browserIntent)
            } catch (anfe:ActivityNotFoundException) {
                // No app can handle this URI; ignore.
            }
        })
    }
}
