/*
 * Container element whose type code is chosen by the caller rather than fixed.
 */
package com.zoho.creator.zml.android.model

class PageRow(elementType: Int) : PageElementContainer(elementType) {

    fun setTopRow(isTopRow: Boolean) {

    }
}
