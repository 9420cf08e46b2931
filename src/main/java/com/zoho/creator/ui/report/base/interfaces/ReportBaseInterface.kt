/*
 * Declares two lookups for implementers to supply: a Class object, and a ReportBaseFragment chosen
 * by ZCComponentType.
 */
package com.zoho.creator.ui.report.base.interfaces

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.report.base.ReportBaseFragment

interface ReportBaseInterface {
    fun getIntentClass() : Class<*>
    fun getFragment(componentType:ZCComponentType) : ReportBaseFragment<*>
}
