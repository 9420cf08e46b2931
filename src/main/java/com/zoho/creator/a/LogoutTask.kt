/*
 * Runs a user logout on a background thread. It records an invalid-ticket logout and the user's
 * first email address, clears the passcode and the stored install id, and signs out either by
 * dropping manually entered credentials or by a blocking framework logout. It then wipes login
 * preferences, the portal auth key, the analytics user record and cached profile pictures. The
 * OAuth flag is off for the whole run and restored in a finally block. The listener hears of
 * success only through onPostExecute, after doInBackground returns.
 */
package com.zoho.creator.a

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import com.github.orangegangsters.lollipin.lib.managers.LockManager
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import java.io.File
import kotlinx.coroutines.runBlocking

internal class LogoutTask(private val zohoUser: ZOHOUser?, private val context: Context, private val logoutListener: CreatorOAuthProvider.OAuthLogoutListener) : AsyncTask<Any, Any, Any>() {
    override fun doInBackground(vararg objects: Any): Any? {
        try {
            // Kept false until the finally block restores it, even if a later step throws;
            // SignOutInternalCallback reads this flag to choose its path.
            ZOHOCreator.oAuthImplementationEnabled = false
            if (zohoUser != null) {
                ZOHOUser.setZOHOUser(zohoUser)
            }
            val editor = context.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).edit()
            editor.putBoolean("IS_INVALID_TICKET_LOGOUT", true)
            if (zohoUser != null && zohoUser.emailAddresses.isNotEmpty()) {
                val userName = zohoUser.emailAddresses[0]
                editor.putString("PREVIOUS_LOGIN_USER_NAME", userName)
            }
            editor.apply()
            LockManager.getInstance().appLock.setPasscode(null)
            MobileUtil.logOut()
            val preferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
            ZOHOCreator.storeInsIdInPref(context, null)
            // The flag must be read here, before the "Login" preferences are cleared below; a
            // manual token is only dropped locally, while the other path blocks this thread on the
            // suspend framework logout.
            if (preferences.getBoolean("isAuthTokenEnteredManually", false)) {
                ZOHOUser.setUserCredentialNull()
                zohoUser?.logout()
            } else {
                runBlocking {
                    ZOHOCreator.logout(true)
                }
            }
            val loginPreferencesEditor = preferences.edit()
            loginPreferencesEditor.clear().apply()
            context.getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE)
                    .edit().remove("AUTHGEN").apply()
            CreatorJAnalyticsUtil.removeUserInstanceFromAnalytics(zohoUser)
            try {
                val file = File(Environment.getExternalStorageDirectory(), ZCBaseUtil.getUserProfilePicFileLocation(context))
                // listFiles gives null for an unreadable folder; any failure here is only logged
                // and does not stop the logout.
                if (file.isDirectory && file.listFiles() != null) {
                    for (tempFiles in file.listFiles()) {
                        tempFiles.delete()
                    }
                }
            } catch (e: Exception) {
                Log.e("Mobile_Util", e.message ?: "")
            }
        } finally {
            ZOHOCreator.oAuthImplementationEnabled = true
        }
        return null
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        logoutListener.onLogoutSuccess()
    }
}
