/*
 * Sends both logout outcomes, success or failure, back to the owning token callback, which resets
 * the login screen and retries the initial server.
 */
package com.zoho.creator.a

import com.zoho.creator.a.CreatorOAuthProvider.OAuthLogoutListener

internal class LoginScreenLogoutCallback(
    private val owner: LoginScreenTokenCallback,
) : OAuthLogoutListener {
    override fun onLogoutSuccess() {
        owner.showInitialScreen(true)
    }

    override fun onLogoutFailed() {
        owner.showInitialScreen(true)
    }
}
