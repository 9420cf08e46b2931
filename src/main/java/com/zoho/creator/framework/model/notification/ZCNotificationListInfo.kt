/*
 * Pairs a mutable notification list with a mutable last-reached flag.
 */
package com.zoho.creator.framework.model.notification

class ZCNotificationListInfo constructor(val notifications:MutableList<ZCNotification>,var isLastReached:Boolean)
