/*
 * Wraps the URLs to open; the second constructor argument is accepted but not stored.
 */
package com.zoho.creator.framework.model.components.page

import com.zoho.creator.framework.model.components.ZCOpenUrl

class ZCClientTask(val openUrls: List<ZCOpenUrl>, list: List<String>?) {
    constructor(openUrls: List<ZCOpenUrl>) : this(openUrls, null)
}
