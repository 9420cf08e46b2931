/*
 * A page component holding raw HTML content; every other argument goes straight to ZCComponent,
 * with -1 supplied as its last constructor argument.
 */
package com.zoho.creator.framework.model.components.page

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType

class ZCHtmlView(appOwner: String, appLinkName: String, type: ZCComponentType, componentName: String, componentLinkName: String, val htmlContent: String) : ZCComponent(appOwner, appLinkName, type, componentName, componentLinkName, -1) {

}
