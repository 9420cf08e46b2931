/*
 * Handles OAuth token-fetch events for the on-premise splash screen. While fetching, it shows a
 * loader. On success, it sets up the user and runs the initial tasks. On failure, it either hands
 * off to auth-to-OAuth migration handling or returns to the input screen with a toast. The
 * migration path's logout callback comes back through showInitialScreen(true), which refills and
 * resubmits the initial server value.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.zoho.creator.a.CreatorOAuthProvider.OAuthErrorCode
import com.zoho.creator.a.CreatorOAuthProvider.OAuthTokenCallback
import com.zoho.creator.framework.user.ZOHOUser

internal class LoginScreenTokenCallback(private val premise: SplashScreenForOnPremise) : OAuthTokenCallback {
    override fun onTokenFetchInitiated() {
        premise.changeViewToLoaderScreen()
    }

    override fun onTokenFetchComplete(userdata: Bundle?) {
        CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(premise.applicationContext)
        premise.doInitialTasks(true)
    }

    override fun onTokenFetchFailed(error: OAuthErrorCode) {
        // Migration handling applies only when an older auth token still exists and the failure is
        // neither a user cancel nor a network error.
        if (
            OAuthErrorCode.USER_CANCELLED != error
            && ZOHOUser.getAuthTokenForOAuth() != null
            && OAuthErrorCode.NETWORK_ERROR != error
        ) {
            MobileUtilNew.handleAuthToOAuthMigrationFailure(
                premise.application,
                error,
                LoginScreenLogoutCallback(this),
            )
            return
        }
        showInitialScreen(false)
        // A user cancel returns silently, while every other error shows its IAM error code in a
        // long toast.
        if (OAuthErrorCode.USER_CANCELLED !== error) {
            Toast.makeText(premise, error.iamErrorCode, Toast.LENGTH_LONG).show()
        }
    }

    fun showInitialScreen(showProceedBtnLoader: Boolean) {
        // If the input layout is hidden, the view switches back from the loader screen; otherwise
        // only the proceed button's loader is stopped.
        if (premise.inputContainerLayout.visibility != View.VISIBLE) {
            premise.changeViewBackToInputScreen()
        } else {
            premise.showOrHideProceedBtnLoader(false)
        }
        // Refill the initial server value and proceed with it again
        if (showProceedBtnLoader) {
            premise.editText.setText(premise.getInitialServerValue())
            // Clicking proceed programmatically restarts the login flow with the refilled value.
            premise.proceedBtn.callOnClick()
        }
    }
}
