/*
 * Carries everything SectionFetchFragment needs to build the embed fragment once the type is
 * known. The constructor takes the component and tag. The three optional fields are set afterwards
 * and passed on as they are; reportProperties is only read for report components.
 */
package com.zoho.creator.ui.page.model

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener

/**
 * A component to embed whose type is found only once its application's sections are read.
 */
class EmbedComponentDataHolder(val zcComponent: ZCComponent, val zcHtmlTag: ZCHtmlTag?) {
    var stateListener: EmbeddableComponentStateListener? = null
    var viewContainer: ZCComponentViewContainer? = null
    var reportProperties: ReportProperties? = null
}
