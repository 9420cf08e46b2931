/*
 * Resolves a pivot report URL for an embedded element and rewrites the parsed HTML so that it
 * loads that URL. A component is built from the element's owner, app and component names, and then
 * the URL is fetched; if that fails, nothing changes. An iframe element only gets the new src. Any
 * other element is replaced by a heading with the component's display name, placed above a
 * scrollable wrapper that holds a lazy iframe.
 */
package com.zoho.creator.ui.page.viewmodel

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.page.model.PivotElementData

import org.jsoup.nodes.Element
import org.jsoup.parser.Tag

internal suspend fun HTMLPageViewModel.loadPivotReport(
    pivotReportElement: PivotElementData
) {
    // A ZCException here returns early, so the element keeps its original markup.
    val updatedSrc: String = try {
        // The link name also serves as the display name for both the application and the
        // component.
        val zcApplication = ZCApplication(
            pivotReportElement.appOwnerName,
            pivotReportElement.appLinkName,
            pivotReportElement.appLinkName,
            false,
            null
        )
        val zcComponent = ZCComponent(
            zcApplication,
            pivotReportElement.compType,
            pivotReportElement.compLinkName,
            pivotReportElement.compLinkName,
            -1
        )
        ZOHOCreatorReportUtil.getPivotReportURL(zcComponent)
    } catch (zce: ZCException) {
        zce.printStackTrace()
        return
    }
    try {
        val pivotViewElement = pivotReportElement.pivotViewElement
        if (pivotViewElement.tagName() == "iframe") {
            pivotViewElement.attr("src", updatedSrc)
            pivotViewElement.attr("loading", "lazy")
        } else {
            val divElement = Element(Tag.valueOf("div"), "")
            val zcComponentDisplayName = getComponentDisplayName(
                pivotReportElement.appLinkName,
                pivotReportElement.appOwnerName,
                pivotReportElement.compLinkName
            )
            divElement.append(
                "<h4 style='" +
                        "padding-left:8px;" +
                        "padding-right:8px;" +
                        "'>$zcComponentDisplayName</h4>"
            )
            val iframeWrapperDiv = Element(Tag.valueOf("div"), "")
            // The base style comes first, so the element's own style is appended after it and, by
            // CSS cascade, overrides width, height or overflow.
            var divStyle =
                "width:100%;height:400px;overflow-x:scroll;overflow-y:scroll;"
            if (pivotViewElement.hasAttr("class")) {
                iframeWrapperDiv.attr("class", pivotViewElement.attr("class"))
            }
            if (pivotViewElement.hasAttr("style")) {
                divStyle += pivotViewElement.attr("style")
            }
            iframeWrapperDiv.attr("style", divStyle)
            iframeWrapperDiv.append(
                "<iframe src=\"" + updatedSrc + "\" " +
                        "frameborder=\"0\" " +
                        "scrolling=\"auto\" " +
                        "loading=\"lazy\" " +
                        "style=\"box-sizing:border-box;width:100%;height:100%;\" " +
                        "></iframe>"
            )
            divElement.appendChild(iframeWrapperDiv)
            // The original element is swapped in place in the document tree for the div holding
            // the heading and the wrapper.
            pivotViewElement.replaceWith(divElement)
        }
    } catch (zce: ZCException) {
        zce.printStackTrace()
    }
}
