/*
 * Fills in componentType for each embedded component of one application. Section lists are cached
 * in sectionsCache under owner/link name, so later calls for the same app skip the fetch.
 * Components not found in the sections are looked up in a single batched getComponentDetails call,
 * but only under the V2 API. The results of that call are also added to componentDetailsCache.
 * Failures are logged and leave the affected types unchanged.
 */
package com.zoho.creator.ui.page.viewmodel

import android.util.Log

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.page.model.EmbedComponentInfo

internal suspend fun HTMLPageViewModel.loadSectionsAndComponentTypes(
    owner: String,
    linkName: String,
    components: List<EmbedComponentInfo>
) {
    var zcHTMLSnippetSections: List<ZCSection>? = null
    val zcHTMLSnippetApplication = ZCApplication(owner, linkName, linkName, true, null)
    try {
        val cacheKey = "$owner/$linkName"
        // If the fetch fails, zcHTMLSnippetSections stays null and nothing is cached, so the next
        // call tries again.
        zcHTMLSnippetSections = sectionsCache[cacheKey]
        if (zcHTMLSnippetSections == null) {
            zcHTMLSnippetSections = ZOHOCreator.getSectionList(zcHTMLSnippetApplication, true)
            sectionsCache[cacheKey] = zcHTMLSnippetSections
        }
    } catch (zce: ZCException) {
        zce.printStackTrace()
    }

    // This list is created only when needed, so it stays null when every component resolves from
    // the sections or the API is not V2.
    var remainingComponents: MutableList<EmbedComponentInfo>? = null
    for (compInfo in components) {
        val zcComponentFromSection = getComponentFromSections(
            zcHTMLSnippetSections,
            compInfo.componentLinkName
        )
        if (zcComponentFromSection != null) {
            compInfo.componentType = zcComponentFromSection.type
        } else if (ZOHOCreator.isV2API) {
            if (remainingComponents == null) {
                remainingComponents = ArrayList<EmbedComponentInfo>()
            }
            remainingComponents.add(compInfo)
        }
    }
    if (remainingComponents != null &&
        remainingComponents.isNotEmpty() && ZOHOCreator.isV2API
    ) {
        val componentLinkNames =
            ArrayList<String>(remainingComponents.size)
        for (compInfo in remainingComponents) {
            componentLinkNames.add(compInfo.componentLinkName)
        }
        try {
            val zcComponentList = ZOHOCreator.getComponentDetails(
                zcHTMLSnippetApplication,
                componentLinkNames
            )
            componentDetailsCache.addAll(zcComponentList)
            // Update the component types
            for (compInfo in remainingComponents) {
                for (zcComponent in zcComponentList) {
                    // A null type from the API is skipped, so the component keeps its current
                    // type; if several entries match, the last one wins.
                    if (zcComponent.componentLinkName == compInfo.componentLinkName &&
                        zcComponent.type != null
                    ) {
                        compInfo.componentType = zcComponent.type
                    }
                }
            }
        } catch (zce: ZCException) {
            Log.e("Page", "ComponentDetails api failed..")
        }
    }
}
