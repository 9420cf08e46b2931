/*
 * Record notification detail that adds a comment id alongside AbstractRecordNotification's record
 * id and forwards the other arguments unchanged. Unlike RecordNotification, it takes its component
 * type from the caller. It is also marked as a ZCAbstractNotificationDetail.
 */
package com.zoho.creator.framework.model.notification.detail

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.notification.detail.base.AbstractRecordNotification
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail

class RecordMentionNotification constructor(scopeName:String,appLinkName:String,environment: ZCEnvironment,compLinkName:String?,componentType: ZCComponentType,preferredReportList:List<PreferredReport>?,recordId:String,val commentId:String):AbstractRecordNotification(scopeName,appLinkName,environment,compLinkName,componentType,preferredReportList,recordId) , ZCAbstractNotificationDetail
