// Stand-in for the Lollipin app-lock library's manager (served by no registry here): holds the one
// AppLock of the app and the activity that asks for the passcode.
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

    private static LockManager instance;
    private AppLock appLock;

    @SuppressWarnings("rawtypes")
    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        // the lock reads the preferences of the application that enables it (once per process)
        appLock = new AppLock(context.getApplicationContext(), activityClass);
    }

    public boolean isAppLockEnabled() {
        return appLock != null && appLock.isPasscodeSet();
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
