/*
 * Chooses which OAuth provider the app uses and records, in the Login shared preferences, which
 * token scopes the signed-in user holds. A default provider is cached in a static field. The
 * no-argument getter fills it lazily, and setDefaultOAuthProvider replaces it with the provider
 * for a given creator type.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.content.SharedPreferences;

public class CreatorOAuthUtil {

    private static CreatorOAuthProvider defaultProvider=null;

    public static CreatorOAuthProvider getOAuthProvider(){
        // On the first call this builds the standard provider; later calls return the cached one
        // until setDefaultOAuthProvider replaces it.
        if(defaultProvider == null){
            defaultProvider = ZCreatorApplicationExtension.provideOAuthProvider(ZCreatorApplication.delegate);
        }
        return defaultProvider;
    }
    public static CreatorOAuthProvider getOAuthProvider(int creatortype){

        // Type 2 gives the client portal provider and type 3 the automation singleton; any other
        // value, for example 1, gives the standard provider. Results from this overload aren't
        // cached.
        switch (creatortype){
            case 2:
                return ZCreatorApplicationExtension.provideClientPortalOAuthProvider(ZCreatorApplication.delegate);
            case 3:
                return AutomationOAuthProvider.Companion.getINSTANCE();

            default:
                return ZCreatorApplicationExtension.provideOAuthProvider(ZCreatorApplication.delegate);
        }
    }
    public static synchronized void setDefaultOAuthProvider(int creatortype){
        defaultProvider =  getOAuthProvider(creatortype);
    }

    public static void setLoginComplete(Context context){
        // Flags here are only ever set to true, never cleared, and the two feature checks add
        // their flags only when those features apply. commit writes synchronously before
        // returning.
        SharedPreferences shref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shref.edit();
        editor.putBoolean("IS_USER_LOGGED_IN_AFTER_THE_5_4_4_UPDATE", true);
        editor.putBoolean("IS_USER_LOGGED_IN_AFTER_THE_5_5_0_UPDATE", true);
        editor.putBoolean("IS_USER_LOGGED_IN_BOOKINGS_SCOPE", true);
        if(MobileUtil.isConnectionsFeatureEnabled()){
            editor.putBoolean("IS_LOGGED_IN_WITH_SCOPES_ADDED_IN_CONNECTIONS_FEATURE",true);
        }
        editor.putBoolean("IS_LOGGED_IN_WITH_V2_API_SCOPES", true);
        if(MobileUtilNew.INSTANCE.isStratusAPIScopeEnhancementRequiredForARFeature(context)){
            editor.putBoolean("IS_LOGGED_IN_WITH_STRATUS_SCOPE_FOR_AR_FEATURE", true);
        }
        editor.commit();
    }


    public static void setTokenEnhanced (Context context){
        SharedPreferences shref = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shref.edit();
        // Sets the scope flags after a token gains scopes. Unlike setLoginComplete, it adds the
        // V2-update scope flag and leaves out the two update-marker flags.
        editor.putBoolean("IS_USER_LOGGED_IN_BOOKINGS_SCOPE", true);
        editor.putBoolean("IS_LOGGED_IN_WITH_SCOPES_ADDED_IN_V2_UPDATE", true);
        editor.putBoolean("IS_LOGGED_IN_WITH_V2_API_SCOPES", true);
        if(MobileUtil.isConnectionsFeatureEnabled()){
            editor.putBoolean("IS_LOGGED_IN_WITH_SCOPES_ADDED_IN_CONNECTIONS_FEATURE", true);
        }
        if(MobileUtilNew.INSTANCE.isStratusAPIScopeEnhancementRequiredForARFeature(context)){
            editor.putBoolean("IS_LOGGED_IN_WITH_STRATUS_SCOPE_FOR_AR_FEATURE", true);
        }

        editor.commit();
    }
}
