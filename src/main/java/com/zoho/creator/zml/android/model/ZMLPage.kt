/*
 * Models a whole page: its rows, background color, display and layout types, PDF and print flags,
 * registered external-data elements and related components. Related-element lookups search the
 * component list passed to setRelatedComponents.
 */
package com.zoho.creator.zml.android.model

import android.graphics.Color

class ZMLPage {

    var clientTaskString: String? = null

    private var relatedComponentList: List<RelatedComponent>? = null

    private val externalDataElementList = ArrayList<PageElement>()

    var isPdfEnabled = false

    var isPrintEnabled = false

    @get:JvmName("getExternalDataElements")
    val externalDataElements: List<PageElement>
        get() = externalDataElementList

    var pageRows: List<PageRow> = ArrayList()

    var bgColor: Int = Color.parseColor("#f2f4f5")

    var displayType: String = "card"

    var layoutType: String = "stacked"

    var fontIconFileUrl: String = ""

    fun setRelatedComponents(relatedComponents: List<RelatedComponent>?) {
        relatedComponentList = relatedComponents
    }

    fun addExternalDataElement(pageElement: PageElement) {
        externalDataElementList.add(pageElement)
    }

    @get:JvmName("getExternalDataElementIds")
    val externalDataElementIds: List<String>
        get() = ArrayList<String>().also { ids ->
            externalDataElementList.forEach { ids.add(it.elementId) }
        }

    fun getRelatedElements(
        appOwner: String,
        appLinkName: String,
        formLinkName: String
    ): List<RelatedElement>? {
        // Returns the first component whose app and component link names both match; a null
        // component list, or no match, gives null.
        relatedComponentList?.forEach { component ->
            if (appLinkName == component.appLinkName && formLinkName == component.componentLinkName) {
                return component.relatedElements
            }
        }
        return null
    }
}
