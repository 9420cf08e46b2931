/*
 * Component notification base that also keeps an optional list of preferred reports, which may be
 * null. The component type stays whatever the subclass passes in.
 */
package com.zoho.creator.framework.model.notification.detail.base

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport

open class AbstractReportNotification constructor(scopeName:String,appLinkName:String,environment: ZCEnvironment,compLinkName:String?,compType: ZCComponentType,val preferredReportList:List<PreferredReport>?):
    AbstractComponentNotification(scopeName,appLinkName,environment,compLinkName,compType)
