package com.zoho.creator.framework.model.notification

/** A filter applied to the notification list. */
abstract class NotificationFilter
