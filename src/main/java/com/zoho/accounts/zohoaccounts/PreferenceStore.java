/*
 * Static helpers store settings in a private SharedPreferences file named "iamlib.properties",
 * with string values kept preferentially in SecureStore. getString reads the secure value first
 * and falls back to the plain one. putString writes securely and, if that throws, writes plain.
 * migrateToSecure moves a plain string into the secure store. Booleans, ints and longs are stored
 * only in plain preferences, and missing keys read as false, 0 or -1.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

abstract class PreferenceStore {

    private static SharedPreferences cachedPrefs;

    static Boolean getBoolean(Context context, String key){
        return getPrefs(context).getBoolean(key, false);
    }

    static String getString(Context context, String key){
        String securePrefs = null;
        try {
            // A null secure value, or any exception from the secure store, makes the read fall
            // back to the plain preferences. A string is therefore found whichever store holds it.
            if(!Objects.equals(getSecureString(context, key), null)) securePrefs = getSecureString(context, key);
            else securePrefs = getPlainString(context, key);
        } catch (Exception e){
            ErrorLogger.logException(e);
            securePrefs = getPlainString(context, key);
        }
        return securePrefs;
    }

    static String getSecureString(Context context, String key){
        SecureStore secureStore = new SecureStore(context);
        // The null default makes a missing key read as null, which getString treats as "try
        // plain".
        return secureStore.getString(key, null);
    }

    static String getPlainString(Context context, String key){
        return getPrefs(context).getString(key, null);
    }

    static int getInt(Context context, String key){
        return getPrefs(context).getInt(key, 0);
    }

    /**
     * Returns -1 when the key is absent.
     */
    static Long getLong(Context context, String key){
        return getPrefs(context).getLong(key, -1L);
    }

    static int getResourceId(ResourceType resourceType, String resourceKey, Context context){
        // The enum constant's name is used as the resource type string, so it must match a type
        // name used by the resources. getIdentifier returns 0 when nothing matches.
        return context.getResources().getIdentifier(resourceKey, resourceType.name(), context.getPackageName());
    }

    static SharedPreferences getPrefs(Context context){
        // A non-null cache is returned first; otherwise the named file is looked up through the
        // context on each call.
        if (cachedPrefs != null) {
            return cachedPrefs;
        }
        return context.getSharedPreferences("iamlib.properties", Context.MODE_PRIVATE);
    }

    static void migrateToSecure(Context context, String key){
        // Removal happens only after the secure write returns, so a failed write leaves the plain
        // copy in place.
        if(getPlainString(context, key) != null){
            try{
                putSecureString(context, key, getPlainString(context, key));
                removeKey(context, key);
            } catch (Exception e){
                ErrorLogger.logException(e);
            }
        }
    }

    static void removeKey(Context context, String key){
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getPrefs(context).edit().remove(key).apply();
    }

    static void putBoolean(Context context, String key, boolean bool){
        getPrefs(context).edit().putBoolean(key, bool).apply();
    }

    static void putInt(Context context, String key, int integer){
        getPrefs(context).edit().putInt(key, integer).apply();
    }

    /**
     * If the secure write throws, the value is stored in plain preferences instead, where
     * getString will still find it.
     */
    static void putString(Context context, String key, String value){
        try{
            putSecureString(context, key, value);
        } catch (Exception e){
            ErrorLogger.logException(e);
            putPlainString(context, key, value);
        }
    }

    static void putSecureString(Context context, String key, String value){
        // A new SecureStore is created for each read or write.
        SecureStore secureStore = new SecureStore(context);
        secureStore.putString(key, value);
    }

    static void putPlainString(Context context, String key, String value){
        getPrefs(context).edit().putString(key, value).apply();
    }

    static void putLong(Context context, String key, Long aLong){
        // The Long is unboxed for putLong, so a null value throws NullPointerException.
        getPrefs(context).edit().putLong(key, aLong).apply();
    }


}
