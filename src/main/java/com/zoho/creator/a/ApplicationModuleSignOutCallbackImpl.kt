/*
 * Clears the application module's per-user state on sign-out and restores defaults afterwards.
 * handleAppSignOut removes shortcuts, stored components, background sync work, the app-lock
 * passcode, two preference files, cached profile pictures and the analytics user, and logs out.
 * afterAllModulesCleared is the later hook: it restores the device language, clears the OAuth
 * helper cache and re-enables usage stats and crash reporting. clearPortalSharedPref separately
 * resets the customer-portal preferences and, where a portal domain flag was stored, the default
 * accounts domain.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.github.orangegangsters.lollipin.lib.managers.LockManager
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.SignOutCallbackForModule
import java.io.File

object ApplicationModuleSignOutCallbackImpl: SignOutCallbackForModule {
	override fun handleAppSignOut(context: Context,user: ZOHOUser?) {
		MobileUtil.checkAndIncrementCountForAccessingAppInNight(context,true)
		MobileUtil.checkAndNotifyMultiWindowModePref(context,true)
		AppShortcutsUtil.removeAllShortcuts(context)
		MobileUtil.deleteAccessedComponents(context)
		OfflineSyncingUtil.removeSyncTaskInWorkManager(context)
		LockManager.getInstance().appLock.passcode = null
		MobileUtil.logOut()
		context.getSharedPreferences("Translation", 0).edit().run {
			clear()
			apply()
		}

		SharedPreferencesUtil.getSharedPreferencesObj("FileDownloadService").run {
			edit().run {
				clear()
				apply()
			}
		}
		// Failures while deleting are printed and swallowed so the analytics cleanup below still
		// runs.
		try {
			val rootDirectory = context.getExternalFilesDir(null)
			val profilePicLocation = ZCBaseUtil.getUserProfilePicFileLocation(context)
			val fileToDelete = File(rootDirectory, profilePicLocation)
			// Only direct children of the profile-picture directory are deleted; the directory
			// itself remains, and nothing happens when the path is not a directory.
			if(fileToDelete.isDirectory && fileToDelete.listFiles() != null) {
				for(childFile in fileToDelete.listFiles()) {
					childFile.delete()
				}
			}
		} catch(ex: Exception) {
			ex.printStackTrace()
		}
		CreatorJAnalyticsUtil.removeUserInstanceFromAnalytics(user)
	}

	override fun afterAllModulesCleared(context: Context) {
		// The language change needs an Activity, so other contexts keep their current language.
		if(context is Activity) {
			MobileUtil.changeLang(ZOHOCreator.deviceLocale.language, context)
		}

		val zcOAuthHelper = ZOHOCreator.zcoAuthHelper
		if(zcOAuthHelper is OAuthHelperImplementation) {
			zcOAuthHelper.clearCache()
		}
		if(CreatorJAnalyticsUtil.isJAnalyticsExists()) {
			CreatorJAnalyticsUtil.sendUsageStats(ZCreatorApplication.delegate, true)
			CreatorJAnalyticsUtil.enableCrashReporting(true)
		}
	}

	fun clearPortalSharedPref(context: Context){
		if(ZCBaseUtil.isCustomerPortalApp(context)){
			val sharedPreferences = context.getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE)
			// The EU flag wins when both are set; with neither, the default domain is left
			// unchanged. The flags are read here, before the edit below removes them.
			if(sharedPreferences.getBoolean("ISEUDOMAIN",false)){
				ZOHOCreator.setDefaultAccountsDomain("accounts.zoho.eu")
			}else if(sharedPreferences.getBoolean("ISCNDOMAIN",false)){
				ZOHOCreator.setDefaultAccountsDomain("accounts.zoho.com.cn")
			}
			// Portal keys are overwritten with false, empty or 0 rather than removed, while the
			// login and domain flags are removed outright.
			sharedPreferences.edit().apply{
				putBoolean("ISCUSTOMERPORTAL", false)
				putString("PORTALSHAREDBY", "")
				putString("PORTALURL", "")
				putString("PORTALAPPLINKNAME", "")
				putLong("PORTALID", 0)
				putBoolean("PORTALSELFSIGNUP", false)
				putBoolean("AUTHGEN", false)
				putString("PORTALAPPLICATIONID", "")
				putString("PORTALSUBDOMAIN", "")
				remove("IS_LOGIN_SUCCESS_IN_PORTAL")
				remove("ISEUDOMAIN")
				remove("ISCNDOMAIN")
			}.apply()
		}
	}
}
