package com.zoho.creator.ui.page.model

/**
 * Tag of a view that holds a named iframe's content.
 */
class IframeContainerData(val iframeName: String)
