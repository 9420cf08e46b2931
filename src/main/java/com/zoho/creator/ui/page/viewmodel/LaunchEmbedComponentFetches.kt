/*
 * Starts one coroutine per map entry whose list is non-empty. Each coroutine passes that whole
 * list to fetchSectionListAndFindComponentType, using the owner and link name from its first item.
 */
package com.zoho.creator.ui.page.viewmodel

import com.zoho.creator.ui.page.model.EmbedComponentInfo

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun HTMLPageViewModel.launchEmbedComponentFetches(
    scope: CoroutineScope,
    appMap: HashMap<String, ArrayList<EmbedComponentInfo>>
) {
    for (entry in appMap.entries) {
        val appComponents = entry.value
        if (appComponents.isNotEmpty()) {
            scope.launch {
                // Only the first item's owner and link name are used for the whole list.
                val info = appComponents[0]
                fetchSectionListAndFindComponentType(
                    info.appOwnerName,
                    info.appLinkName,
                    appComponents
                )
            }
        }
    }
}
