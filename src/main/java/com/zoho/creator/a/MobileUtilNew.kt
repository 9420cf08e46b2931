/*
 * Gathers helpers around sign-in, the move from auth tokens to OAuth, settings and the offline
 * sync. Their state lives in the SharedPreferences files "DarkModePreference", "LoginPreferences",
 * "Login" and "BAIHUI", and in the shared ZOHOUser and ZOHOCreator objects.
 * getZohoUserObjectFromNetworkIfRequired publishes the current user, and
 * checkAndCleanInvalidTicketReLogin and notifyChineseUserLoginInCreator compare a user they are
 * given with the stored name or zuId. updateOfflinePerformedActions reads rows of offline_action
 * in the shape RecordsDBHelper.getActionCompLinkNameFromOfflineTable gives them: keys 0..n-1, each
 * a column-to-value map. It submits each row, then deletes it or marks it failed through the same
 * helper.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ZCBaseUtil

/**
 * The app's newer shared helpers: the user fetch after sign-in, the move from auth tokens to
 * OAuth, dark mode, the automation login and the rating helper.
 */
object MobileUtilNew {

    /**
     * Name of the preferences file that holds only the "DARK_MODE" integer read and written below.
     */
    private const val DARK_MODE_PREFERENCE = "DarkModePreference"

    /** Rates the app after bookings use; other flavours ask for no rating. */
    val inAppRatingHelper: InAppRatingHelper?
        get() = if (MobileUtil.isBookingsService()) BookingsInAppRatingHelper else null

    /** Night mode follows the system from Android 10 on, and the app offers the choice there. */
    fun isDarkModeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** 0 follows the system, 1 dark, 2 light. */
    fun getDarkModePreference(context: Context): Int {
        return context.getSharedPreferences(DARK_MODE_PREFERENCE, Context.MODE_PRIVATE).getInt("DARK_MODE", 0)
    }

    /**
     * Stores the value getDarkModePreference reads back; apply() writes the file in the
     * background, but the next read in the same process already sees the new value.
     */
    fun storeDarkModePreference(context: Context, mode: Int) {
        context.getSharedPreferences(DARK_MODE_PREFERENCE, Context.MODE_PRIVATE).edit().putInt("DARK_MODE", mode).apply()
    }

    /**
     * The signed-in user with the details from the server (or from the cache without network).
     * Without OAuth the user of the stored auth token is loaded.
     */
    @Throws(ZCException::class)
    suspend fun getZohoUserObjectFromNetworkIfRequired(context: Context, isOAuthImplementationEnabled: Boolean): ZOHOUser? {
        // Network availability decides, on both paths below, whether the user details come from
        // the server or from what was stored.
        val isNetworkAvailable = ZCBaseUtil.isNetworkAvailable(context)
        // Without OAuth no sign-in check is made here; the auth-token user is loaded, from the
        // network when it is available.
        if (!isOAuthImplementationEnabled) {
            return ZOHOUser.getUserObject(isNetworkAvailable)
        }
        // An OAuth build with no signed-in user returns null and leaves the shared user object as
        // it was.
        if (!CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(context)) {
            return null
        }
        // The flag is inverted: true asks for the stored details because there is no network.
        val user = ZOHOCreator.getZohoUserObjectRevamped(!isNetworkAvailable)
        // Published on the shared user object, so code that reads the current user later sees this
        // one.
        ZOHOUser.setZOHOUser(user)
        return user
    }

    /**
     * A user who signed out after an invalid ticket signs in again: a different user than before
     * starts from clean stored data.
     */
    fun checkAndCleanInvalidTicketReLogin(context: Context, zohoUser: ZOHOUser?) {
        val preferences = context.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE)
        // The check runs only after a sign-out that set IS_INVALID_TICKET_LOGOUT; any other
        // sign-in leaves the stored data alone.
        if (!preferences.getBoolean("IS_INVALID_TICKET_LOGOUT", false)) {
            return
        }
        val previousUserName = preferences.getString("PREVIOUS_LOGIN_USER_NAME", null)
        val currentUserName = zohoUser?.emailAddresses?.firstOrNull()
        // Both names must be known and differ: for example "a@x" before and "b@y" now wipes the
        // record tables and the accessed components, while a missing name on either side keeps
        // everything.
        if (previousUserName != null && currentUserName != null && previousUserName != currentUserName) {
            ZOHOCreator.recordDBHelper?.deleteTablesFromDB()
            MobileUtil.deleteAccessedComponents(context)
        }
        // Both keys are removed whatever the outcome, so the comparison happens once per such
        // sign-out.
        preferences.edit().remove("IS_INVALID_TICKET_LOGOUT").remove("PREVIOUS_LOGIN_USER_NAME").apply()
    }

    /** The old auth token is dropped once the same user has an OAuth token. */
    fun removeAuthTokenDuringMigration(context: Context) {
        ZOHOUser.userStorage?.removeAuthToken()
        // Records in the "Login" preferences that the move to OAuth has been made.
        context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putBoolean("IS_MIGRATED_TO_OAUTH", true).apply()
    }

    /**
     * The move of an auth-token user to OAuth failed: the old session is signed out and the user
     * signs in anew.
     */
    fun handleAuthToOAuthMigrationFailure(context: Application, errorCode: CreatorOAuthProvider.OAuthErrorCode,
                                          listener: CreatorOAuthProvider.OAuthLogoutListener) {
        // The failure is logged as a non-fatal event carrying the provider's error code and the
        // enum's name.
        ZOHOCreator.addJAnalyticsNonFatalException("Auth token to OAuth migration failed: " + errorCode.iamErrorCode,
            Exception(errorCode.name))
        // The sign-out uses the user object kept for the migration; the listener hears whether it
        // succeeded.
        LogoutTask(ZOHOUser.getZohoUserObjectForMigration(), context, listener).execute()
    }

    /**
     * Lambda form of the overload above: both outcomes of the sign-out run the same callback, so
     * the caller goes on to a fresh sign-in either way.
     */
    fun handleAuthToOAuthMigrationFailure(context: Application, errorCode: CreatorOAuthProvider.OAuthErrorCode,
                                          onLogout: () -> Unit) {
        handleAuthToOAuthMigrationFailure(context, errorCode, object : CreatorOAuthProvider.OAuthLogoutListener {
            override fun onLogoutSuccess() = onLogout()
            override fun onLogoutFailed() = onLogout()
        })
    }

    /** Forgets the automation login set in the domain switcher. */
    fun clearAutomationPreference(context: Context) {
        // Every automation key of the "Login" file is removed in one edit.
        context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
            .remove("Is_Automation").remove("Automation_URL").remove("Automation_UserName")
            .remove("automationAuthtoken").remove("automationTokenGeneratedTime")
            .remove("automationTokenExpiryTime").remove("automationClientServerTimeGap").apply()
        // The default provider is restored and initialised only while the automation provider is
        // active, so the next sign-in no longer goes through it.
        if (CreatorOAuthUtil.getOAuthProvider() is AutomationOAuthProvider) {
            CreatorOAuthUtil.setDefaultOAuthProvider(1)
            CreatorOAuthUtil.getOAuthProvider().init(context)
        }
    }

    /** The page of the accounts server where the user removes old sessions. */
    fun loadTokenDeleteUrl(activity: Activity) {
        // The address is built from the configured scheme prefix, "://", the default accounts
        // domain and the sessions fragment.
        val url = ZOHOCreator.prefix + "://" + ZOHOCreator.defaultAccountsDomain + "/home#sessions/userauthtoken"
        try {
            CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
        } catch (e: Exception) {
            // When the custom tab cannot be launched, a dialog tells the user about the token
            // limit instead of showing the page.
            ZCBaseUtil.showAlertDialog(activity, activity.getString(R.string.loginscreen_message_refreshtokenlimit), "")
        }
    }

    /** This flavour's scopes have no AR file storage scope. */
    fun isStratusAPIScopeEnhancementRequiredForARFeature(context: Context): Boolean = false

    /** The app lists many applications unless it is built for one. */
    fun isMultipleZCAppSupportedMobileApp(): Boolean {
        // False for a build made for one application or for a customer portal, true otherwise.
        val context = ZCBaseUtil.getApplicationContext()
        return !ZCBaseUtil.isIndividualMobileCreatorApp(context) && !ZCBaseUtil.isCustomerPortalApp(context)
    }

    fun getAppVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // From Android 9 (P) on, the long version code is read; before that the int
            // versionCode is widened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be found yields 0.
            0L
        }
    }

    /** Users of the China server accept the privacy policy once before they sign in. */
    fun showPrivacyPolicyConsentForChineseUsers(activity: Activity, onAccepted: () -> Unit) {
        val preferences = activity.getSharedPreferences("BAIHUI", Context.MODE_PRIVATE)
        // Once the policy is accepted, the callback runs at once and no dialog is shown again.
        if (preferences.getBoolean("IS_PRIVACY_POLICY_ACCEPTED", false)) {
            onAccepted()
            return
        }
        // The acceptance is stored before the callback runs, so a later call skips the dialog;
        // Cancel only closes the dialog and never runs the callback.
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.loginscreen_message_privacypolicyconsent))
            .setPositiveButton(activity.getString(R.string.ui_label_agree)) { dialog, _ ->
                preferences.edit().putBoolean("IS_PRIVACY_POLICY_ACCEPTED", true).apply()
                dialog.dismiss()
                onAccepted()
            }
            .setNegativeButton(activity.getString(R.string.ui_label_cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** A sign-in to the China server is counted once per user. */
    fun notifyChineseUserLoginInCreator(context: Context, zohoUser: ZOHOUser?) {
        // Nothing is recorded without a user or outside the China server.
        if (zohoUser == null || !MobileUtil.isBaihui(context)) return
        val preferences = context.getSharedPreferences("BAIHUI", Context.MODE_PRIVATE)
        // The event fires once per zuId: the same user signing in again is skipped, while a
        // different user is counted and replaces the stored id.
        if (preferences.getString("NOTIFIED_ZUID", null) != zohoUser.zuId) {
            ZOHOCreator.addJAnalyticsEvent(6043)
            preferences.edit().putString("NOTIFIED_ZUID", zohoUser.zuId).apply()
        }
    }

    /**
     * Brings the actions done offline (the rows of the offline action table) to the server: each
     * entry is submitted as the form saved it; a sent entry leaves the offline tables, one the
     * server refuses stays there marked failed, with the server's message.
     */
    suspend fun updateOfflinePerformedActions(isOfflineFlow: Boolean, isNetworkAvailable: Boolean,
                                              offlineDetailMap: HashMap<Int, HashMap<String, String>>, context: Context) {
        // Without a records database or without network nothing is sent, and the rows stay for a
        // later call.
        val dbHelper = ZOHOCreator.recordDBHelper ?: return
        if (!isNetworkAvailable) return
        // The map is keyed 0..n-1 in the order the actions were saved, so entries are submitted
        // oldest first; an index with no entry is skipped.
        for (index in 0 until offlineDetailMap.size) {
            val entry = offlineDetailMap[index] ?: continue
            // Rows read by RecordsDBHelper carry every column of offline_action, with nulls read
            // as empty strings, so these keys are present.
            val owner = entry["APP_OWNER"]!!
            val appLinkName = entry["APP_LINK_NAME"]!!
            val recId = entry["REC_ID"]!!
            val syncStatus = entry["SYNC_STATUS"]!!
            // The form is rebuilt from the stored row alone, which is enough for the submit call
            // and for the offline table name below.
            val form = ZCForm(ZCApplication(owner, appLinkName, appLinkName, false, null), entry["COMP_NAME"]!!, entry["COMP_LINK_NAME"]!!, false, false)
            form.formType = entry["FORM_TYPE"]!!.toInt()
            val result = try {
                // the entry's JSON goes where the submit call takes its data (the third argument)
                JSONParserNew.parseForZCActionResultV2(ZOHOCreatorFormUtil.getOfflineSubmitResponseV2(owner, appLinkName,
                    entry["FORM_DATA"], entry["ACTION"], form.formType, entry["VIEW_LINK_NAME"], null, form))
            } catch (e: ZCException) {
                // A failed call becomes an error result, so the loop goes on with the next entry
                // instead of stopping.
                ZCActionResult().apply { isError = true; mainErrorMessage = e.message ?: "" }
            }
            // Same naming as the form's offline table in RecordsDBHelper, so the entry's row there
            // is found.
            val formTable = "zc_" + ZOHOCreator.getOfflineTableName(form)
            if (!result.isError) {
                // Both deletes match the entry's id and the sync status read above, removing the
                // form row first and then the action row.
                dbHelper.deleteValueFromOfflineSubmissionsTable(formTable, recId, syncStatus)
                dbHelper.deleteValueFromOfflineSubmissionsTable(RecordsDBHelper.DBConstants.OFFLINE_ACTION_TABLE, recId, syncStatus)
            } else {
                // The first update sets only the sync status on the action row, whose table has no
                // error column; the server's message is added for the form table only.
                val failed = ContentValues().apply { put("SYNC_STATUS", ZCOfflineUtil.getFailedDBSyncStatus()) }
                dbHelper.writableDatabase.update(RecordsDBHelper.DBConstants.OFFLINE_ACTION_TABLE, SQLiteDatabase.CONFLICT_NONE, failed, "REC_ID=?", arrayOf(recId))
                failed.put("ERROR_MES", result.mainErrorMessage)
                dbHelper.writableDatabase.update(formTable, SQLiteDatabase.CONFLICT_NONE, failed, "REC_ID=?", arrayOf(recId))
            }
        }
    }

    /**
     * Blocking form for callers outside coroutines; it hands every argument to the package-level
     * function of the same name.
     */
    fun updateOfflinePerformedActionsSync(isOfflineFlow: Boolean, isNetworkAvailable: Boolean,
                                          offlineDetailMap: HashMap<Int, HashMap<String, String>>, context: Context) {
        com.zoho.creator.a.updateOfflinePerformedActionsSync(isOfflineFlow, isNetworkAvailable, offlineDetailMap, context)
    }
}
