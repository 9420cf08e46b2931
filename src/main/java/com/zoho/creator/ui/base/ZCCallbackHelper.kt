package com.zoho.creator.ui.base

/**
 * Hooks of an application embedding the UI SDK, handed out by ZCUISDKUtil.
 */
interface ZCCallbackHelper {

    /** Returns true when the application handled an invalid token itself, so no sign-out follows. */
    fun onInvalidTokenErrorOccurred(): Boolean
}
