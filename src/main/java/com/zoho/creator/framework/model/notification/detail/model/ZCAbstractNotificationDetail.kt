package com.zoho.creator.framework.model.notification.detail.model

/** The target of a notification, as fetched for opening it. */
interface ZCAbstractNotificationDetail
