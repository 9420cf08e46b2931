package com.zoho.creator.framework.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.network.PostURLResponse
import com.zoho.creator.framework.user.ZOHOUser
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.PrintWriter
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

object ZOHOCreator {

    private var isCodeSignedApp: String? = null

    fun readResponseFromFile(file: File): String? {
        var reader: BufferedReader? = null
        try {

            reader = BufferedReader(FileReader(file))

            var line = reader.readLine()
            val stringBuilder = StringBuilder()
            while (line != null) {
                // Each line gets a trailing '\n', so the result ends with a newline even when the
                // file did not; line separators in the file become '\n'.
                stringBuilder.append(line).append('\n')
                line = reader.readLine()
            }

            return stringBuilder.toString()

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        // Null means the file could not be read; an empty file gives an empty string, not null.
        return null
    }

    fun writeResponseToFile(response: String?, file: File) {
        try {
            if (!file.exists()) {
                file.createNewFile()
            }

            // The file is created even when the response is null or empty, so callers find an
            // existing but empty file in that case.
            if (response == null || response.length == 0) return
            val pw = PrintWriter(file, "UTF-8")
            // println appends a line separator after the response.
            pw.println(response)
            pw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private suspend fun registerPushNotification(
            insId: String?, deviceToken: String?,
            action: String?,
            platform: String?,
            appId: String?,
            osVersion: String?,
            channel: String?,
            deviceModel: String?,
            isCodeSigned: Boolean,
            accID: String?
    ): String {
        // isCodeSigned is accepted but not forwarded; the V2 call takes the account id instead.
        return registerUnRegisterPushNotificationV2(insId, deviceToken, action, platform, appId, osVersion, channel, deviceModel, accID)

    }

    private suspend fun registerUnRegisterPushNotificationV2(
            insId: String?,
            deviceToken: String?,
            action: String?,
            platform: String?,
            appId: String?,
            osVersion: String?,
            channel: String?,
            deviceModel: String?,
            accId: String?
    ): String {

        var response: PostURLResponse? = null

        val postURL = ZCURLNew.getPushNotificationRegisterDeRegisterURLV2(accId)
        val jsonObject = ZCURLNew.getPushNotificationBodyJson(insId, deviceToken, platform, appId, osVersion, channel, deviceModel)

        // The same URL and body serve both actions; only the HTTP method differs, POST to register
        // and DELETE to unregister.
        if (action == "register") {
            response = NetworkUtil.postUrlHttpMethod(postURL, null, "POST", jsonObject.toString(), false)
        } else if (action == "unregister") {
            response = NetworkUtil.postUrlHttpMethod(postURL, null, "DELETE", jsonObject.toString(), false)
        } else {
            // Any action other than "register" or "unregister" throws before a request is made.
            throw ZCException(getResourceString().getString("an_error_has_occured"), 2, "")
        }
        try {
            val responseString = response!!.response
            val jsonObjectResponse = JSONObject(responseString)
            if (jsonObjectResponse.has("message")) {
                val messageText = jsonObjectResponse.getString("message")
                // Any other message text maps to "failure"; a reply without "message" or with
                // invalid JSON falls through to an empty string.
                if (messageText == "registered" || messageText == "unregistered") {
                    return "success"
                }
                return "failure"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    fun storeInsIdInPref(context: Context, insId: String?) {
        val preferences = context.getSharedPreferences("CreatorAppPref", Context.MODE_PRIVATE)
        preferences.edit().putString("insId", insId).apply()
    }

    fun getInsIdFromPref(context: Context): String? {
        val preferences = context.getSharedPreferences("CreatorAppPref", Context.MODE_PRIVATE)
        return preferences.getString("insId", null)
    }

    fun storePushNotificationDeviceId(context: Context, registrationId: String) {
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("RegistrationID", registrationId)
        editor.apply()
    }

    private fun getPushNotificationDeviceId(context: Context): String? {
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)

        return sharedPreferences.getString("RegistrationID", null)
    }

    fun storePushNotificationRegistered(context: Context, isRegister: Boolean) {
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("notificationReg", isRegister.toString())
        editor.apply()
    }

    fun isPushNotificationRegistered(context: Context): Boolean {
        var isNotificationRegistered = false
        var storedVersion = 0
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)

        // The flag is stored as a string, so a missing key defaults to "false" and any value other
        // than "true" (case-insensitive) reads as not registered.
        val registationStatus = sharedPreferences.getString("notificationReg", "false")
        isNotificationRegistered = registationStatus!!.toBoolean()

        // A missing version reads as -1, so a flag saved without a version never counts as
        // registered.
        storedVersion = sharedPreferences.getInt("pushNotificationVersion", -1)

        // A registration made under an older notification version counts as not registered
        if (isNotificationRegistered && storedVersion != CreatorNetworkUtil.NOTIFICATION_VERSION) {
            isNotificationRegistered = false
        }

        return isNotificationRegistered
    }

    /**
     * Blocks the calling thread until registration finishes; it should not be called from the main
     * thread.
     */
    fun registerPushNotificationSync(
            context: Context,
            deviceToken: String,
            accountId: String?,
            install_id: String?
    ): Boolean = runBlocking {
        return@runBlocking registerPushNotification(
                context,
                deviceToken,
                accountId,
                install_id
        )
    }

    suspend fun registerPushNotification(
            context: Context,
            deviceToken: String?,
            accountId: String?,
            installId: String?
    ): Boolean {


        try {
            if (!ZOHOUser.isUserLoggedIn()) {
                return false
            }
            var insId = getInsIdFromPref(context)
            // The install id is fetched once and cached in "CreatorAppPref"; later registrations
            // reuse it until the stored value is null or empty.
            if (insId.isNullOrEmpty()) {
                insId = getPushNotificationInstallIdForRegistration()
                storeInsIdInPref(context, insId)
            }

            // Login is checked again after the install id step, so a logout during that suspend
            // call stops registration before any network request.
            if (!ZOHOUser.isUserLoggedIn()) {
                return false
            }

            val appId = context.packageName
            val osVersion = Build.VERSION.RELEASE
            val device = Build.BRAND + " " + Build.MODEL

            val status = registerPushNotification(
                    insId,
                    deviceToken,
                    "register",
                    "AND",
                    appId,
                    osVersion,
                    "CNS",
                    device,
                    isCodeSignedApp(),
                    installId
            )

            // Only a "success" result from the register call is persisted; "failure" or an empty
            // string (unparseable or message-less reply) leaves the stored flags untouched and
            // returns false.
            if (status.equals("Success", ignoreCase = true)) {
                val sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // Flag, token and version are written in one edit so isPushNotificationRegistered
                // sees them together; the version lets a later NOTIFICATION_VERSION change force
                // re-registration.
                editor.putString("notificationReg", "true")
                editor.putString("RegistrationID", deviceToken)
                editor.putInt(
                        "pushNotificationVersion",
                        CreatorNetworkUtil.NOTIFICATION_VERSION
                )
                editor.apply()
                return true
            }

        } catch (e: Exception) {
            // Every exception, including network and ZCException, is logged and reported as false
            // rather than thrown.
            Log.e("ZOHO Creator", e.message ?: "")
        }

        return false
    }
}
