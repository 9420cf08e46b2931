package com.zoho.creator.ui.base.interfaces;

/**
 * A module's entry point registered with ZCBaseDelegate.
 */
public interface ModuleHelper {

    /**
     * The module's sign-out step, or null when it keeps no per-user state.
     */
    SignOutCallbackForModule getModuleSignOutHelper();
}
