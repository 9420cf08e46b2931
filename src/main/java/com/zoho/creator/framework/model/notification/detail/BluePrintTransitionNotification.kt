/*
 * Record-level notification detail that adds no members to AbstractRecordNotification. It forwards
 * every argument unchanged, so the caller chooses the component type. It is also marked as a
 * ZCAbstractNotificationDetail.
 */
package com.zoho.creator.framework.model.notification.detail

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.notification.detail.base.AbstractRecordNotification
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail

class BluePrintTransitionNotification constructor(scopeName:String,appLinkName:String,environment: ZCEnvironment,compLinkName:String?,compType: ZCComponentType,preferredReportList:List<PreferredReport>?,recordId:String): AbstractRecordNotification(scopeName,appLinkName,environment,compLinkName,compType,preferredReportList,recordId),ZCAbstractNotificationDetail
