/*
 * Record notification detail that fixes the component type to ZCComponentType.REPORT and keeps its
 * own recordId. It extends AbstractReportNotification directly rather than
 * AbstractRecordNotification, so it is not an instance of that class.
 */
package com.zoho.creator.framework.model.notification.detail

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.notification.detail.base.AbstractReportNotification
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail

class RecordNotification constructor(scopeName:String,appLinkName:String,environment: ZCEnvironment,compLinkName:String?,preferredReportList:List<PreferredReport>?,val recordId:String): AbstractReportNotification(scopeName,appLinkName,environment,compLinkName,ZCComponentType.REPORT,preferredReportList),ZCAbstractNotificationDetail
