/*
 * Declares the services the framework needs from the host app. These cover feedback and error
 * reports with optional attachments, phone region and dial-code lookups, analytics events and
 * non-fatal exception logging, and SSL protocol and consent handling. They also cover sign-out,
 * opening URLs and address-to-coordinate lookup.
 */
package com.zoho.creator.framework.interfaces

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import org.json.JSONObject

interface MobileInterface {
    /**
     * Completion is signalled through taskStatusCallback rather than through a return value.
     */
    fun submitFeedback(
        context: Context,
        feedback_msg: String,
        isScreenshotAttached: Boolean,
        isLogsAttached: Boolean,
        imageUrlArrayList: List<Uri>,
        taskStatusCallback: TaskStatusCallback
    )

    fun reportError(
        context: Context,
        bug_msg: String,
        isLogsAttached: Boolean,
        imageUrlArrayList: List<Uri>,
        taskStatusCallback: TaskStatusCallback
    )

    fun getInitialRegionCode(field: ZCField): String

    fun changePreferenceIfSSLVersionUpgraded(isTLSEnabledOnConnection: Boolean)

    fun addNonFatelExceptionOnlyOnceForSSLVersion(supportedProtocols: Array<String>)

    fun addJAnalyticsEvent(eventId: Int)

    fun addJAnalyticsEvent(eventId: Int, hashMap: HashMap<String, String>?)

    fun getDialCodeFormRegion(region: String?): String

    fun addJAnalyticsNonFatalException(methodDetail: String, t: Throwable, params: JSONObject)

    /**
     * Unlike addJAnalyticsNonFatalException, it accepts a null Throwable and takes no params
     * object.
     */
    fun addJAnalyticsNonFatelException(methodDetail: String, t: Throwable?)

    fun getRegionCodeFromNumber(number: String?): String

    fun removePrependedZero(number: String, key: String): String

    fun isConsentShouldShownToUserForSSLError(context: Context): Boolean
    fun notifyConsentScreenShownToUserForSSLError(context: Context)

    fun signOutFromApp(activity: AppCompatActivity)
    fun openUrlInBrowser(activity: AppCompatActivity, url: String)

    fun getCoordinates(address: String): String

    fun isBaihuiLogin(): Boolean
}
