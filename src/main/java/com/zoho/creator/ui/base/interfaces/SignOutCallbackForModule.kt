/*
 * Reached through ModuleHelper.getModuleSignOutHelper; a module that returns null there takes no
 * part in sign-out.
 */
package com.zoho.creator.ui.base.interfaces

import android.content.Context
import com.zoho.creator.framework.user.ZOHOUser

/**
 * A module's share of sign-out: its own per-user state is cleared in handleAppSignOut, and
 * afterAllModulesCleared runs once every module has done so.
 */
interface SignOutCallbackForModule {

    /**
     * The user may be null here.
     */
    fun handleAppSignOut(context: Context, user: ZOHOUser?)

    fun afterAllModulesCleared(context: Context)
}
