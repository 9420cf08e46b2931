/*
 * Host callbacks that the layout code calls for fonts, Glide loading, embeds, viewers, HTML
 * snippets and web view handling, and through which it forwards page actions. Only getTypeface has
 * to be implemented. Every other member defaults to returning null or false or doing nothing, so a
 * host overrides only what it supports.
 */
package com.zoho.creator.zml.android.interfaces

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.PageEmbed
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.model.Viewer
import com.zoho.creator.zml.android.util.CustomWebChromeClient
import com.zoho.creator.zml.android.util.CustomWebView

interface ZMLHelper {
    /**
     * Returning null is allowed by the signature.
     */
    fun getTypeface(context: Context, fontInfo: FontInfo): Typeface?
    
    fun getGlideRequestManager(): RequestManager? { return null }
    
    fun getLifecycleOwner(): LifecycleOwner? { return null }
    
    /**
     * Two overloads exist: this one takes a raw URL with height and width, and the next takes a
     * PageEmbed model.
     */
    fun getEmbedView(embedUrl: String, embedHeight: Int, embedWidth: Int): View? { return null }
    
    fun getEmbedView(zcPageEmbed: PageEmbed): View? { return null }
    
    fun getViewerLayout(viewerElement: Viewer, parent: ViewGroup): View? { return null }
    
    fun getHTMLSnippetView(pageSnippet: PageSnippet, webViewScaleFactor: Int): View? { return null }
    
    fun transformImageUrl(value: String): GlideUrl? { return null }
    
    fun getGalleryImageDownloadURL(fileName: String): GlideUrl? { return null }
    
    fun getChromeClientHelper(): CustomWebChromeClient.WebChromeClientHelper? { return null }
    
    fun doChangesAndLoadRichTextData(webView: CustomWebView, data: String): Boolean { return false }
    
    /**
     * passedObject may be null.
     */
    fun refreshEmbedView(id: String, passedObject: Any?) {}
    
    fun executePageAction(action: PageAction) {}
    
    fun handleWidgetJSRequest(webView: CustomWebView, url: String): Boolean { return false }
}
