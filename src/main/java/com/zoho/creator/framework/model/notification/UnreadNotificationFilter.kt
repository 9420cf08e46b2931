package com.zoho.creator.framework.model.notification

/** Shows only unread notifications. */
class UnreadNotificationFilter : NotificationFilter()
