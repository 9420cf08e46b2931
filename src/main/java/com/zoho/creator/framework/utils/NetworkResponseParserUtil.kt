/*
 * Turns raw server response bodies into framework model objects by handing each one to a parser
 * chosen by API version. Only parseUserDetailsResponse behaves differently per version: V1 goes
 * through XML parsing, and other versions go through JSON. Every other method runs the same
 * JSONParserNew call whatever apiVersion is. The object holds no state, so calls need no
 * particular order.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.user.ZOHOUser

import java.util.HashMap

import org.w3c.dom.Document

object NetworkResponseParserUtil {
    /**
     * Under V1 the response may be an already-parsed DOM Document or an XML string. Under any
     * other version it must be a JSON string, or the cast throws ClassCastException.
     */
    fun parseUserDetailsResponse(apiVersion: APIVersion, response: Any,isLinkIdPresent: Boolean): ZOHOUser {
        val zohoUser: ZOHOUser = if (apiVersion == APIVersion.V1) {
            // A Document is used as is. Anything else is cast to String and parsed into a Document
            // first.
            val document = if(response is Document) response else ZOHOCreator.convertXMLStringToDocument(response as String)
            val user = ZOHOUser()
            // Fills the freshly created user in place from the document, so the user is returned
            // only after this call completes.
            XMLParserKt.setZohoUserDetailsFromDocument(user, document, isLinkIdPresent, true)
            user
        } else {
            // Every version other than V1 reaches this branch.
            JSONParserNew.parseForUserDetailsV2(response as String)
        }
        return zohoUser
    }

    /**
     * The workspace may be null and is passed straight through to the parser along with the
     * response.
     */
    fun parseApplicationListResponse(space: ZCWorkSpace?, response: String): AppListInfo? {
        return JSONParserNew.parseForApplicationListV2(space, response)
    }

    fun parseNotificationListResponse(apiVersion: APIVersion, response: String): ZCNotificationListInfo? {
        return JSONParserNew.parseForNotificationsListV2(response)
    }

    fun parseNotificationFiltersResponse(apiVersion: APIVersion, response: String): List<NotificationAppFilter>? {
        return if (apiVersion == APIVersion.V1) {
            JSONParserNew.parseNotificationApplicationFilters(response)
        } else {
            JSONParserNew.parseNotificationApplicationFilters(response)
        }
    }

    /**
     * Declared to throw ZCException so that Java callers must handle a parse failure; the count
     * comes straight from the parser.
     */
    @Throws(ZCException::class)
    fun parseNotificationCountResponse(apiVersion: APIVersion, response: String): Int {
        return if (apiVersion == APIVersion.V1) {
            JSONParserNew.parseNotificationCountResponse(response)
        } else {
            JSONParserNew.parseNotificationCountResponse(response)
        }
    }

    @Throws(ZCException::class)
    fun parseUpdateNotificationCountResponse(apiVersion: APIVersion, response: String): Boolean {
        return if (apiVersion == APIVersion.V1) {
            JSONParserNew.parseUpdateNotificationCountResponse(response)
        } else {
            JSONParserNew.parseUpdateNotificationCountResponse(response)
        }
    }

    /**
     * The category may be null and is forwarded unchanged to the parser.
     */
    @Throws(ZCException::class)
    fun parseNotificationDetailsResponse(apiVersion: APIVersion, response: String, notificationType: ZCNotificationCategory?): ZCAbstractNotificationDetail {
        return JSONParserNew.parseNotificationDetailsNew(response, notificationType)
    }

    /**
     * Returns whatever map the parser builds, or null when it yields none.
     */
    fun parseFontStylesDownloadUrls(apiVersion: APIVersion, response: String): HashMap<String, String>? {
        return if (apiVersion == APIVersion.V1) {
            JSONParserNew.parseFontDownloadUrls(response)
        } else {
            JSONParserNew.parseFontDownloadUrls(response)
        }
    }

}
