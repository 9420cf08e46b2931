package com.zoho.creator.ui.page.model

import com.zoho.creator.framework.model.components.ZCComponentType

import org.jsoup.nodes.Element

/**
 * A pivot report element of an HTML page, rewritten in place once the report's URL is known.
 */
class PivotElementData(val pivotViewElement: Element, val appOwnerName: String, val appLinkName: String, val compLinkName: String, val compType: ZCComponentType?)
