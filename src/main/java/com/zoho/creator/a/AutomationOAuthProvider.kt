/*
 * Singleton OAuth provider for automation sign-in. It reads a token URL and user name from the
 * "Login" shared preferences at init. getToken serves a cached token, reloading it from those
 * preferences when memory is empty, and fetches a new one once the expiry, shifted by the
 * client-server clock gap, has passed. Fresh tokens and their timestamps are written back to the
 * same preferences. Logout resets only the in-memory fields, and most other interface methods do
 * nothing.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.util.Log
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so the single instance in the companion, exposed through INSTANCE,
 * is the only one.
 */
class AutomationOAuthProvider private constructor() : CreatorOAuthProvider {

    companion object {
        private val _INSTANCE: CreatorOAuthProvider = AutomationOAuthProvider()

        val INSTANCE: CreatorOAuthProvider
            get() = _INSTANCE
    }

    private var automationTokenUrl: String? = null
    private var automationUserName: String? = null
    private var automationAuthtoken: String? = null
    private var tokenGeneratedTimestamp: Long = 0
    private var tokenExpiryTimestamp: Long = 0
    private var clientServerTimeGap: Long = 0
    /**
     * Set only by init and cleared by logout.
     */
    private var isUserSignedIn: Boolean = false

    override fun init(context: Context) {
        val data = context.getSharedPreferences("Login", 0)
        automationTokenUrl = data.getString("Automation_URL", "")
        automationUserName = data.getString("Automation_UserName", "")
        // Nulling the cached token makes the next getToken reload it from preferences.
        automationAuthtoken = null
        // Missing keys default to "", so the user counts as signed in only when both values were
        // stored and non-empty.
        isUserSignedIn = automationTokenUrl!!.isNotEmpty() && !automationUserName.isNullOrEmpty()
    }

    override fun initWithBaseURL(context: Context, info: CreatorOAuthInfo?) {

    }

    override fun isUserSignedIn(context: Context): Boolean {
        return isUserSignedIn
    }

    override fun presentAccountChooser(
        activity: Activity,
        callback: CreatorOAuthProvider.OAuthTokenCallback?,
        hintDomain: String?
    ) {

    }

    override suspend fun getToken(context: Context): String? {
        // With no stored token, the timestamps load as 0. The expiry check then fails for any
        // current time, so a new token is fetched.
        if (automationAuthtoken == null || automationAuthtoken!!.isEmpty()) {
            val data = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
            automationAuthtoken = data.getString("automationAuthtoken", null)
            tokenGeneratedTimestamp = data.getLong("automationTokenGeneratedTime", 0L)
            tokenExpiryTimestamp = data.getLong("automationTokenExpiryTime", 0L)
            clientServerTimeGap = data.getLong("automationClientServerTimeGap", 0L)
        }

        val currentClientTime = System.currentTimeMillis()

        // The gap is client time minus server time, so adding it moves the server-side expiry onto
        // the client clock. For example, expiry 1000 and gap 50 keep the token valid while the
        // client time is at most 1050.
        val isValidToken =
            (currentClientTime <= (tokenExpiryTimestamp + clientServerTimeGap))

        return if (isValidToken) {
            automationAuthtoken
        } else {
            getNewAutomationToken(context)
        }
    }

    override suspend fun handleUnConfirmedUser(context: Context): String? {
        return null
    }

    override fun enhanceToken(
        context: Context,
        callback: CreatorOAuthProvider.OAuthTokenCallback?
    ) {
        // Completes at once with a null token, and fails if no callback is passed.
        callback!!.onTokenFetchComplete(null)

    }

    override fun handleRedirection(activity: Activity) {

    }

    override fun logOutFromApp(
        context: Context,
        logoutListener: CreatorOAuthProvider.OAuthLogoutListener?
    ) {
        clearAutomationAccessToken()
        logoutListener!!.onLogoutSuccess()
    }

    @Throws(ZCException::class)
    private suspend fun getNewAutomationToken(context: Context): String? {
        try {
            // Needs init to have set the URL and user name. After logout they are null and the
            // non-null assertions throw.
            val response: String? =
                ZOHOCreator.getAuthtokenForAutomation(automationTokenUrl!!, automationUserName!!, null)
            val responseObject = JSONObject(response!!)
            // the returned token carries a 16-character prefix that is dropped
            val oauthtoken =
                responseObject.getString("oauthtoken").substring(16)
            // All three timestamps are parsed with this pattern in the device's default time zone,
            // so their differences stay consistent.
            val simpleDateFormat: DateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val clientTime = System.currentTimeMillis()
            val tokenExpiryTimeStampDate: Date =
                simpleDateFormat.parse(responseObject.getString("tokenExpiryTimeStamp"))
            val tokenGeneratedTimeStampDate: Date =
                simpleDateFormat.parse(responseObject.getString("tokenGeneratedTimeStamp"))
            val currentSystemTimeDate: Date =
                simpleDateFormat.parse(responseObject.getString("currentSystemTime"))
            tokenGeneratedTimestamp = tokenGeneratedTimeStampDate.time
            tokenExpiryTimestamp = tokenExpiryTimeStampDate.time
            // If the client reads 10:00:05 when the server reports 10:00:00, the gap is 5000 ms.
            clientServerTimeGap = clientTime - currentSystemTimeDate.time
            automationAuthtoken = oauthtoken
            val data = context.getSharedPreferences("Login", 0)
            // The keys match those read in getToken. apply() writes asynchronously, while the
            // returned token is already cached in memory.
            data.edit()
                .putString("automationAuthtoken", automationAuthtoken)
                .putLong("automationTokenGeneratedTime", tokenGeneratedTimestamp)
                .putLong("automationTokenExpiryTime", tokenExpiryTimestamp)
                .putLong("automationClientServerTimeGap", clientServerTimeGap).apply()
            return oauthtoken
        } catch (e: JSONException) {
            Log.e("JSON Exception", e.message!!)
            throw ZCException(
                context.resources.getString(R.string.commonerror_erroroccured),
                2,
                "JSON Parsing exception",
                false
            )
        } catch (e: ParseException) {
            Log.e("Parse Exception", e.message!!)
            throw ZCException(
                context.resources.getString(R.string.commonerror_erroroccured),
                2,
                "Response value Parsing exception",
                false
            )
        }
    }

    /**
     * Preferences are left untouched, so a later getToken can still reload the stored token.
     */
    private fun clearAutomationAccessToken() {
        automationAuthtoken = null
        tokenGeneratedTimestamp = 0
        tokenExpiryTimestamp = 0
        clientServerTimeGap = 0
        automationUserName = null
        automationTokenUrl = null
        isUserSignedIn = false
    }

    /**
     * URLs are passed through unchanged.
     */
    override fun transformURL(context: Context, url: String?): String? {
        return url
    }

    override fun checkAndLogout(context: Context): Boolean {
        return false
    }

    override fun setZohoUserFromUserData(context: Context) {
        try {
            // Installs a user whose fields are all empty. A ZCException is logged and not
            // rethrown.
            ZOHOUser.setZOHOUser(ZOHOUser("", "", ArrayList(1), "", ""))
        } catch (e: ZCException) {
            Log.e("Automation AuthProvider", e.message!!)
        }

    }

    override fun changeToCNSetup(context: Context, isprivateInternal: Boolean) {

    }
}
