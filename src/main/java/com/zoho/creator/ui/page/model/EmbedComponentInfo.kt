/*
 * Describes one embedded component: its application, owner and link names, plus optional query
 * string, HTML tag and record summary id.
 */
package com.zoho.creator.ui.page.model

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.page.ZCHtmlTag

/**
 * Only componentType can be reassigned; it may start null.
 */
class EmbedComponentInfo(val zcApplication: ZCApplication, val appOwnerName: String, val appLinkName: String, val componentLinkName: String, val queryParams: String?, var componentType: ZCComponentType?, val zcHtmlTag: ZCHtmlTag?, val recSummaryId: String?) {
}
