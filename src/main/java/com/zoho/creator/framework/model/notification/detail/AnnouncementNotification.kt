package com.zoho.creator.framework.model.notification.detail

import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail

/** An announcement; opening it opens redirectUrl. */
class AnnouncementNotification(val redirectUrl: String) : ZCAbstractNotificationDetail
