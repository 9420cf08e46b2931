/*
 * Decides whether the app must re-request API scopes by checking feature conditions against
 * boolean markers in the private "Login" shared preferences. Each reader returns false when its
 * key is absent, so a missing marker counts as not yet updated.
 */
package com.zoho.creator.a

import android.content.Context

object AppAPIScopeEnhanceUtil {
    fun isEnhancementRequired(context: Context): Boolean {
        // Checks run in order and return at the first missing scope. For example, a bookings
        // service without the bookings marker returns true before any V2 key is read.
        if (MobileUtil.isBookingsService() && !isAppUpdatedToBookingsScope(context)) {
            return true
        }
        if (!isAppUpdatedToV2Apis(context)) {
            return true
        }
        if (MobileUtil.isConnectionsFeatureEnabled() && !isAppUpdatedWithConnectionScope(context)) {
            return true
        }
        // The Stratus marker is consulted only when the AR check says enhancement is needed.
        return MobileUtilNew.isStratusAPIScopeEnhancementRequiredForARFeature(context) &&
            !isAppUpdatedWithStratusScopeForAR(context)
    }

    fun isAppUpdatedToV2Apis(context: Context): Boolean {
        val pref = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        // Either of the two V2 keys is enough to count as updated.
        return pref.getBoolean("IS_LOGGED_IN_WITH_SCOPES_ADDED_IN_V2_UPDATE", false) ||
            pref.getBoolean("IS_LOGGED_IN_WITH_V2_API_SCOPES", false)
    }

    fun isAppUpdatedToBookingsScope(context: Context): Boolean {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("IS_USER_LOGGED_IN_BOOKINGS_SCOPE", false)
    }

    fun isAppUpdatedWithConnectionScope(context: Context): Boolean {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("IS_LOGGED_IN_WITH_SCOPES_ADDED_IN_CONNECTIONS_FEATURE", false)
    }

    fun isAppUpdatedWithStratusScopeForAR(context: Context): Boolean {
        return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("IS_LOGGED_IN_WITH_STRATUS_SCOPE_FOR_AR_FEATURE", false)
    }
}
