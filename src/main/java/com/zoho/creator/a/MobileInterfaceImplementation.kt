/*
 * Answers the framework's calls into the app. Feedback, error reports, usage events and non-fatal
 * exceptions are forwarded to CreatorJAnalyticsUtil, and phone regions, dial codes and national
 * numbers are worked out with PhoneNumberUtil. The SSL methods share the private "SSLPreferences"
 * file. IS_TLS_ENABLED is rewritten only when the reported state changes, and
 * IS_SSL_VERSION_REPORTED lets the protocol report go out once. IS_SSL_CONSENT_SHOWN stays unset
 * until notifyConsentScreenShownToUserForSSLError records it. Sign-out and the Baihui check are
 * handed to MobileUtil.
 */
package com.zoho.creator.a

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zoho.creator.framework.interfaces.MobileInterface
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import org.json.JSONObject
import java.util.Locale

/**
 * What the framework asks of the app (ZOHOCreator.mobileInterface): feedback and error reports,
 * analytics, phone number regions, the SSL consent and sign-out.
 */
class MobileInterfaceImplementation : MobileInterface {

    override fun submitFeedback(context: Context, feedback_msg: String, isScreenshotAttached: Boolean, isLogsAttached: Boolean,
                                imageUrlArrayList: List<Uri>, taskStatusCallback: TaskStatusCallback) {
        // isScreenshotAttached is not forwarded: false always goes in its place. The Uris go as a
        // fresh mutable copy of the list.
        CreatorJAnalyticsUtil.submitFeedback(context, feedback_msg, isLogsAttached, false, imageUrlArrayList.toMutableList(), taskStatusCallback)
    }

    override fun reportError(context: Context, bug_msg: String, isLogsAttached: Boolean, imageUrlArrayList: List<Uri>,
                             taskStatusCallback: TaskStatusCallback) {
        CreatorJAnalyticsUtil.reportError(context, bug_msg, isLogsAttached, imageUrlArrayList.toMutableList(), taskStatusCallback)
    }

    /** The field's default country, else the country of the SIM or network, else of the locale. */
    override fun getInitialRegionCode(field: ZCField): String {
        // A non-empty field default wins outright, and an empty string falls through like null.
        field.defaultCountry?.takeIf { it.isNotEmpty() }?.let { return it.uppercase(Locale.ENGLISH) }
        val context = ZCBaseUtil.getApplicationContext()
        // A null application context or a missing telephony service leaves telephonyManager null,
        // so both ISO checks fall through to the locale's country.
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = telephonyManager?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: telephonyManager?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: ZOHOCreator.deviceLocale.country
        // Locale.ENGLISH keeps the uppercasing independent of the device language, so "in" becomes
        // "IN" even under a Turkish locale.
        return country.uppercase(Locale.ENGLISH)
    }

    override fun changePreferenceIfSSLVersionUpgraded(isTLSEnabledOnConnection: Boolean) {
        val preferences = ZCBaseUtil.getApplicationContext().getSharedPreferences("SSLPreferences", Context.MODE_PRIVATE)
        // Writes only on a change, so repeated connections with the same TLS state leave the file
        // untouched.
        if (preferences.getBoolean("IS_TLS_ENABLED", false) != isTLSEnabledOnConnection) {
            preferences.edit().putBoolean("IS_TLS_ENABLED", isTLSEnabledOnConnection).apply()
        }
    }

    override fun addNonFatelExceptionOnlyOnceForSSLVersion(supportedProtocols: Array<String>) {
        val preferences = ZCBaseUtil.getApplicationContext().getSharedPreferences("SSLPreferences", Context.MODE_PRIVATE)
        // The flag is set only after the report is sent, so the protocol list is reported at most
        // once for as long as this preference file lasts.
        if (!preferences.getBoolean("IS_SSL_VERSION_REPORTED", false)) {
            addJAnalyticsNonFatelException("Supported protocols: " + supportedProtocols.joinToString(","), Exception("SSL version"))
            preferences.edit().putBoolean("IS_SSL_VERSION_REPORTED", true).apply()
        }
    }

    override fun addJAnalyticsEvent(eventId: Int) {
        CreatorJAnalyticsUtil.addEvent(eventId)
    }

    override fun addJAnalyticsEvent(eventId: Int, hashMap: HashMap<String, String>?) {
        // A null map sends the plain event rather than one with an empty property set.
        if (hashMap == null) CreatorJAnalyticsUtil.addEvent(eventId) else CreatorJAnalyticsUtil.addEvent(eventId, hashMap)
    }

    override fun getDialCodeFormRegion(region: String?): String {
        if (region.isNullOrEmpty()) return ""
        // getCountryCodeForRegion returns 0 for a region it does not know. For example, "in" is
        // uppercased to "IN" and gives "+91", while an unknown region gives an empty string.
        val code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.uppercase(Locale.ENGLISH))
        return if (code == 0) "" else "+$code"
    }

    override fun addJAnalyticsNonFatalException(methodDetail: String, t: Throwable, params: JSONObject) {
        // The caller's params object is changed in place: any existing Method entry is overwritten
        // before sending.
        params.put("Method", methodDetail)
        CreatorJAnalyticsUtil.setNonFatalException(t, params)
    }

    override fun addJAnalyticsNonFatelException(methodDetail: String, t: Throwable?) {
        // With no throwable, a new Exception carrying the method detail is sent, so a trace is
        // still recorded.
        CreatorJAnalyticsUtil.setNonFatalException(t ?: Exception(methodDetail), JSONObject().put("Method", methodDetail))
    }

    override fun getRegionCodeFromNumber(number: String?): String {
        if (number.isNullOrEmpty()) return ""
        return try {
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            // Parsing with a null default region needs an international form, so a bare
            // "919876543210" is tried as "+919876543210". Any parse failure or unknown region
            // yields an empty string.
            val toParse = if (number.startsWith("+")) number else "+$number"
            phoneNumberUtil.getRegionCodeForNumber(phoneNumberUtil.parse(toParse, null)) ?: ""
        } catch (e: NumberParseException) {
            ""
        }
    }

    /** The national number without the leading zero (trunk prefix) that some regions write. */
    override fun removePrependedZero(number: String, key: String): String {
        return try {
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            // Here key is the number and number is the region. Parsing "09876543210" with region
            // "in" (uppercased) gives the national number 9876543210, without the trunk zero. An
            // unparseable key comes back unchanged.
            phoneNumberUtil.parse(key, number.uppercase(Locale.ENGLISH)).nationalNumber.toString()
        } catch (e: NumberParseException) {
            key
        }
    }

    override fun isConsentShouldShownToUserForSSLError(context: Context): Boolean {
        // True until notifyConsentScreenShownToUserForSSLError sets the same key in the same file.
        return !context.getSharedPreferences("SSLPreferences", Context.MODE_PRIVATE).getBoolean("IS_SSL_CONSENT_SHOWN", false)
    }

    override fun notifyConsentScreenShownToUserForSSLError(context: Context) {
        context.getSharedPreferences("SSLPreferences", Context.MODE_PRIVATE).edit().putBoolean("IS_SSL_CONSENT_SHOWN", true).apply()
    }

    override fun signOutFromApp(activity: AppCompatActivity) {
        // Passing true skips the confirmation step of MobileUtil.signOut.
        MobileUtil.signOut(activity, true)
    }

    override fun openUrlInBrowser(activity: AppCompatActivity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** "latitude,longitude" of the first place the platform geocoder finds, or empty. */
    override fun getCoordinates(address: String): String {
        // Without a platform geocoder service, the lookup is skipped and the result is empty.
        if (!Geocoder.isPresent()) return ""
        return try {
            @Suppress("DEPRECATION")
            val location = Geocoder(ZCBaseUtil.getApplicationContext()).getFromLocationName(address, 1)?.firstOrNull()
            if (location == null) "" else location.latitude.toString() + "," + location.longitude.toString()
        } catch (e: Exception) {
            ""
        }
    }

    override fun isBaihuiLogin(): Boolean {
        return MobileUtil.isBaihui(ZCBaseUtil.getApplicationContext())
    }
}
