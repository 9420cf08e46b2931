package com.zoho.creator.framework.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import com.zoho.creator.framework.dagger.AppComponent
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.network.NetworkUtil

@SuppressLint("StaticFieldLeak")
object ZOHOCreator {
    
    const val APPLICATION_NAME = "ZOHO Creator"
    private const val EXTERNAL_SHARED_PREF = "CreatorAppPref"
    private const val SHARED_PREF_NAME_FOR_ZC_APP = "Login"
    private const val INS_ID_KEY = "insId"
    private const val NOTIFICATION_REG_KEY = "notificationReg"
    private const val REGISTRATION_ID = "RegistrationID"
    private const val NOTIFICATION_DEBUG_BUILD_APPID_KEY = "NotificationDebugBuildAppId"
    private const val PUSH_NOTIFICATION_VERSION = "pushNotificationVersion"

    // The stored install id is always cleared, whether unregistering succeeds or not.
    suspend fun unRegisterPushNotification(context: Context,zuid: String) {
        try {
            if(isPushNotificationRegistered(context)) {
                val deviceIdInPref = getPushNotificationDeviceId(context)
                // With no stored device id there is nothing to unregister, so the request is
                // skipped, but the install id is still removed in finally.
                if (!deviceIdInPref.isNullOrEmpty()) {
                    var insId = getInsIdFromPref(context)
                    // An unregister request needs an install id; when none is stored, one is
                    // fetched and saved so the request can still be sent.
                    if (insId.isNullOrEmpty()) {
                        insId = getPushNotificationInstallIdForRegistration()
                        storeInsIdInPref(context,insId)
                    }
                    val notificationDebugBuildAppId = context.getSharedPreferences(
                        SHARED_PREF_NAME_FOR_ZC_APP, 0
                    ).getString(NOTIFICATION_DEBUG_BUILD_APPID_KEY, null)
                    val packageName: String = context.packageName
                    val version: String = Build.VERSION.RELEASE
                    val deviceModel: String = Build.BRAND + " " + Build.MODEL
                    val deviceType = "AND"
                    registerPushNotification(
                        insId,
                        deviceIdInPref,
                        "unregister",
                        deviceType,
                        packageName,
                        version,
                        "CNS",
                        deviceModel,
                        isCodeSignedApp(),
                        zuid
                    )
                    val sp = context.getSharedPreferences(
                        SHARED_PREF_NAME_FOR_ZC_APP,
                        Context.MODE_PRIVATE
                    )
                    // The unregister call above throws ZCException on failure, so these keys are
                    // only removed after the server accepts the request; a failed call leaves the
                    // device still marked as registered.
                    val ed = sp.edit()
                    ed.remove(NOTIFICATION_REG_KEY)
                    ed.remove(REGISTRATION_ID)
                    ed.remove(NOTIFICATION_DEBUG_BUILD_APPID_KEY)
                    ed.remove(PUSH_NOTIFICATION_VERSION)
                    ed.apply()
                }
            }
        } catch (zce: ZCException) {
            Log.e(APPLICATION_NAME, zce.message)
        } finally {
            // The install id lives in a different preferences file from the registration keys, so
            // it is cleared here separately and runs even when the unregister call throws.
            context.getSharedPreferences(EXTERNAL_SHARED_PREF, 0).edit().remove(INS_ID_KEY).apply()
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun enablePushNotificationForReport(activeComponents: List<ZCComponent>, currentApplication: ZCApplication, pushNotificationOption: String): HashMap<String,Boolean> {
        // The argument order differs from enablePushNotificationForReportV2, which takes the
        // application first.
        return enablePushNotificationForReportV2(currentApplication,activeComponents,pushNotificationOption)
    }

    @Throws(ZCException::class)
    private suspend fun enablePushNotificationForReportV2(currentApplication: ZCApplication, activeComponents: List<ZCComponent>, pushNotificationOption: String): HashMap<String,Boolean> {
        // Only the first component is used, for both the URL and the result key; an empty list
        // throws IndexOutOfBoundsException here.
        val urlString = ZCURLNew.getEnableDisablePushNotificationForReportURLV2(currentApplication,activeComponents[0].componentLinkName)
        val result = HashMap<String,Boolean>()
        // Enable is sent as POST and disable as DELETE to the same URL, each with an empty body;
        // any other option value raises ZCException with code 2.
        when (pushNotificationOption) {
            "enable" -> {
                val message = ""
                val responseJSON = NetworkUtil.postURLUsingPostMethod(urlString, message)
                val responseString = JSONParserNew.parsePushNotificationEnableResponseForReport(responseJSON)
                result[activeComponents[0].componentLinkName] = responseString
            }
            "disable" -> {
                val message = ""
                val responseJSON = NetworkUtil.postURLUsingDeleteMethod(urlString, message)
                val responseString = JSONParserNew.parsePushNotificationDisableResponseForReport(responseJSON)
                result[activeComponents[0].componentLinkName] = responseString
            }
            else -> {
                throw ZCException(resourceString.getString("an_error_has_occured"), 2)
            }
        }
        return result
    }
    suspend fun getNotificationCount(forRefresh:Boolean):Int {
        // In the individual-app flow the call is scoped to the current application, which must be
        // set or the !! throws; otherwise null asks for notifications across all applications.
        // forRefresh is not used.
        var currentApplication=if(isIndividualAppFlow()){this.currentApplication!!}else{null}
        return daggerAppComponent.notificationRepository.getNotificationCount(currentApplication)
    }

    suspend fun updateNotificationCount():Boolean {
        val currentApplication: ZCApplication?= if (isIndividualAppFlow()) {
            this.currentApplication!!
        } else {
            null
        }
        return daggerAppComponent.notificationRepository.updateNotificationCount(currentApplication)
    }
    suspend fun getNotificationListNew(searchString:String?,notificationFilter: NotificationFilter): ZCNotificationListInfo {
        var workSpaceId: String? = null
        var applicationId: String? = null
        // Workspace and application ids stay null outside the individual-app flow, so the list is
        // not limited to one application.
        if (isIndividualAppFlow()) {
            workSpaceId = this.currentApplication!!.workspaceId
            applicationId = this.currentApplication!!.applicationID
        }
        return daggerAppComponent.notificationRepository
            .getNotificationList(workSpaceId,applicationId,searchString,notificationFilter)
    }
    suspend fun getNotificationDetails(notificationId:String?,category: ZCNotificationCategory):ZCAbstractNotificationDetail {
        var currentApplication: ZCApplication?= if (isIndividualAppFlow()) {
            this.currentApplication!!
        } else {
            null
        }
        return daggerAppComponent.notificationRepository.getNotificationDetails(currentApplication,notificationId,category)
    }

    suspend fun getNotificationAppListFilter():List<NotificationAppFilter>{
        return daggerAppComponent.notificationRepository.getNotificationFilters()
    }
    suspend fun markAllNotificationAsRead():Boolean{
        val currentApplication: ZCApplication?
        if (isIndividualAppFlow()) {
            currentApplication=this.currentApplication!!

        }else{
            currentApplication=null
        }
        return daggerAppComponent.notificationRepository.markAllNotificationAsRead(currentApplication)
    }
    suspend fun markReadOrUnReadNotification(zcNotification: ZCNotification) :Boolean{
        // isRead is captured before the call; after a successful server update the local flag is
        // flipped, so the notification ends in the opposite read state from the one it started in.
        val requiredStatus=zcNotification.isRead
        val currentApplication: ZCApplication?
        if (isIndividualAppFlow()) {
            currentApplication=this.currentApplication!!

        }else{
            currentApplication=null
        }
        val status =  daggerAppComponent.notificationRepository.markNotificationReadOrUnRead(currentApplication,zcNotification)
        // On failure the local read flag is left unchanged, so it stays in step with the server.
        if(status)
            zcNotification.isRead=!requiredStatus
        return status
    }
    suspend fun clearNotification(zcNotification: ZCNotification):Boolean{
        val currentApplication: ZCApplication?
        if (isIndividualAppFlow()) {
            currentApplication=this.currentApplication!!
        }else{
            currentApplication=null
        }
        return daggerAppComponent.notificationRepository.markClearNotification(currentApplication,zcNotification)
    }
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getPushNotificationInstallIdForRegistration(): String {
        return getPushNotificationInstallIdForRegistrationV2()
    }

}
