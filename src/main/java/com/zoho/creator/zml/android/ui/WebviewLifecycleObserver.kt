/*
 * Ties a page's WebView to its host's lifecycle, so it pauses, resumes and is destroyed with that
 * host.
 */
package com.zoho.creator.zml.android.ui

import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Pauses and resumes a page's WebView with its host, and destroys it with the host.
 */
class WebviewLifecycleObserver(private val webView: WebView) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        webView.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        webView.onPause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Unregistering first drops the owner's reference to this observer, and so to the WebView,
        // before it is destroyed.
        owner.lifecycle.removeObserver(this)
        webView.destroy()
    }
}
