/*
 * Report-level notification base that also stores a record id. Every other argument, including a
 * nullable component link name, passes straight to AbstractReportNotification.
 */
package com.zoho.creator.framework.model.notification.detail.base

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport

open class AbstractRecordNotification constructor(scopeName:String, appLinkName:String, environment: ZCEnvironment, compLinkName:String?, compType: ZCComponentType, preferredReportList:List<PreferredReport>?, val recordId:String):
    AbstractReportNotification(scopeName,appLinkName,environment,compLinkName,compType,preferredReportList)
