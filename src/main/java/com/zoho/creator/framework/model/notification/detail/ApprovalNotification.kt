package com.zoho.creator.framework.model.notification.detail

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.notification.detail.base.AbstractApplicationNotification
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail

/** A record waiting for the user's approval. */
class ApprovalNotification(scopeName: String, appLinkName: String, environment: ZCEnvironment, val formLinkName: String, val recordId: String, val approvalId: String) :
    AbstractApplicationNotification(scopeName, appLinkName, environment), ZCAbstractNotificationDetail
