/*
 * Lets JavaScript in a form field's WebView call back into the form, and each bridge method posts
 * its work to the activity's UI thread. loadUrl flags the field for rebuild and records the
 * current component before handing the URL to the shared URL opener in a new window.
 * handleClickToOptions launches a browsable view intent for a link.
 */
package com.zoho.creator.ui.form

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.ui.base.ZCBaseUtil

class JavaScriptInterface(private val fragment: FormFragment,private val zcField: ZCField,context: Context, activity: AppCompatActivity?) {

    /**
     * Both bridge methods dereference this with !!, so a null activity passed to the constructor
     * makes either call throw.
     */
    private var mActivity: AppCompatActivity? = null

    init {
        this.mActivity  = activity
    }

    @Throws(ZCException::class)
    @JavascriptInterface
    fun loadUrl(url: String?) {
        // Bridge calls arrive on a WebView background thread, hence the hop to the UI thread.
        mActivity!!.runOnUiThread(Runnable {
            zcField.isRebuildRequired = true
            fragment.storeCurrentComponentForOpenUrl()
            ZCBaseUtil.openUrl(
                url,
                fragment.activity as AppCompatActivity,
                fragment.zohoUser,
                ZCOpenUrl.WindowType.NEW_WINDOW,
                "",
                38,
                false,
                null,
                false,
                fragment,
                null,
                false
            )
        })
    }

    @JavascriptInterface
    fun handleClickToOptions(callToOptionsLink: String?) {
        mActivity!!.runOnUiThread(Runnable {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(callToOptionsLink)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // With no explicit component or selector, the system resolves the link only by
                // action, data and the browsable category.
                intent.component = null
                intent.selector = null
                mActivity!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        })
    }
}
