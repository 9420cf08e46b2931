/*
 * Keeps static, process-wide state for the UI modules: a map from a helper interface class to its
 * registered implementation, the application context and the current language. Helpers are
 * registered with setUIModuleHelper and fetched by the same class key with getHelper.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zoho.creator.ui.base.interfaces.ModuleHelper;

import java.util.Collection;
import java.util.HashMap;

public class ZCBaseDelegate {

    /**
     * Holds one helper per key; registering again under the same key replaces the earlier helper.
     */
    private static HashMap<Class<?>, Object> moduleHelperHashMap = new HashMap<>();
    public static String currentLanguage;
    private static Context applicationContext;
    public static void initialize(Context context){
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held.
        applicationContext = context.getApplicationContext();
    }
    public static <T extends ModuleHelper> void setUIModuleHelper(Class<?> key, Object helper){
        moduleHelperHashMap.put(key, helper);
    }
    public static <T extends ModuleHelper> T getHelper(Class<T> key){
        // The caller's key chooses the type: an unregistered key gives null, and a helper stored
        // under the key that is not a T fails with ClassCastException where the result is used.
        return (T) moduleHelperHashMap.get(key);
    }

    public static Collection<ModuleHelper> getAllModules(){
        // Returns the map's live values view, so later registrations show up in it.
        return (Collection<ModuleHelper>) (Collection) moduleHelperHashMap.values();
    }

    public static void activityResumed(){
    }

    public static void activityPaused(){
    }
    public static Context getApplicationContext(){
        return applicationContext;
    }

    public static String getCurrentLanguage() {
        return currentLanguage ;
    }

    /**
     * True when PackageManager finds the package; NameNotFoundException is taken to mean it is not
     * installed.
     */
    public static boolean checkDeviceIfPackageNameExists(Context context, String packageName){
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false ;
        }
        return app_installed;
    }
}
