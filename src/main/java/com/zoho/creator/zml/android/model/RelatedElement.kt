package com.zoho.creator.zml.android.model

/**
 * One element of the page that depends on a form or report: its element id and its type, as the
 * page's relationships JSON names them.
 */
class RelatedElement(val id: String, val type: String)
