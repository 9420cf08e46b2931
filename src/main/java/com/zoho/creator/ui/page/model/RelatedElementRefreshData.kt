/*
 * Pairs a ZML page with its related elements and an error flag.
 */
package com.zoho.creator.ui.page.model

import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.model.ZMLPage

data class RelatedElementRefreshData(val zmlPage: ZMLPage, val relatedElements: List<RelatedElement>, val isErrorOccurred : Boolean)
