package com.zoho.creator.a.deeplinking

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.OpenUrlUtil

/** A link to the user's application list, of one workspace when it names one. */
class CreatorDashboardUrl(url: String, val workSpaceName: String?) : OpenUrlUtil.BaseUrlInfo(url, ZCOpenUrl.WindowType.NEW_WINDOW)

/** A link to a page of the platform that the app does not show (it opens in the browser). */
class UnSupportedUrl(url: String, windowType: ZCOpenUrl.WindowType) : OpenUrlUtil.BaseUrlInfo(url, windowType)

/** A link to confirm an account or reset a password, on the accounts pages of the given host. */
class ConfirmOrResetPasswordUrlInfo(val authority: String, url: String) : OpenUrlUtil.BaseUrlInfo(url, ZCOpenUrl.WindowType.NEW_WINDOW)
