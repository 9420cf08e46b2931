package com.zoho.creator.ui.base.interfaces

/**
 * Hooks an application embedding the UI SDK registers with ZCUISDKUtil.
 */
interface ZCClientHelper
