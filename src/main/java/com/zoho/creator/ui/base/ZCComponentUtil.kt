/*
 * Helpers for embedding a component fragment. One prepares the component and the fragment before
 * they are attached. The other replaces the loader text with the tag's loading message after the
 * layout is inflated.
 */
package com.zoho.creator.ui.base

import android.view.View

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener

object ZCComponentUtil {


    /**
     * Call this before the fragment's onCreate so the given container is kept. A null container
     * becomes DEFAULT_EMBED_CONTAINER. A state listener is registered both as a fragment state
     * listener and as a component event listener.
     */
    fun configureComponentFragmentToEmbed(fragment: ZCComponentBaseFragment<*>, zcComponent: ZCComponent, zcHtmlTag: ZCHtmlTag?,
                                           viewContainer: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?) {
        applyEmbedConfigurationsToComponent(zcComponent, zcHtmlTag)
        fragment.componentToLoad = zcComponent
        fragment.componentToLoad = zcComponent
        fragment.viewContainer = viewContainer ?: ZCComponentViewContainer(ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER)
        stateListener?.let {
            fragment.registerFragmentStateListener(stateListener)
            fragment.registerComponentEventListener(stateListener)
        }
    }

    private fun applyEmbedConfigurationsToComponent(zcComponent: ZCComponent, zcHtmlTag: ZCHtmlTag?) {
        zcComponent.isInlineComponent = true
        zcComponent.zcHtmlTag = zcHtmlTag
        // With a null tag, the component's existing queryString is left as it is.
        if (zcHtmlTag != null) {
            zcComponent.queryString = zcHtmlTag.fieldValueParams
        }
    }

    /**
     * Does nothing unless the view found by viewID is a ZCCustomTextView and the tag's loading
     * message is not blank. For example, a message of "  Loading  " is shown as "Loading".
     */
    fun customizeLoadingUIForComponent(inflatedConponentLayout: View, zcComponent: ZCComponent?, asyncProperties: AsyncProperties, viewID: Int = R.id.loader_textview) {
        val loaderTextView = inflatedConponentLayout.findViewById<View?>(viewID) as? ZCCustomTextView
        val componentHtmlTag = zcComponent?.zcHtmlTag
        if(loaderTextView!=null) {
            if(componentHtmlTag?.loadingMessage != null && componentHtmlTag.loadingMessage.isNullOrBlank().not()) {
                loaderTextView.text = if (componentHtmlTag?.loadingMessage != null) componentHtmlTag.loadingMessage?.trim() else ""
                // loader type that shows the message in the loader text view
                asyncProperties.loaderType = 998
                asyncProperties.progressbarId = R.id.loader_textview
            }
        }
    }
}
