/*
 * Gathers static helpers that the app's screens and services call. Most are backed by private
 * preference files with fixed names; the rest use a server settings text file and an
 * accessed_components table in the records database. Static state lives here too: the offline
 * service reference and the isFromSplash flag, which logOut resets along with the framework's
 * current application, component and section list. Sign-out paths call the multi-window and
 * night-use checks with isSignOut true, so pending counts are sent before their files are cleared.
 * Recently visited components are written on each visit, trimmed per user and read back newest
 * first.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.interfaces.TaskStatusCallback;
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCEnvironment;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.framework.user.ZOHOUser;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.SignOutUtil;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCTaskInvoker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers: flavour checks, sign-out, the server settings file, language, the
 * recently visited components and error reporting.
 */
public class MobileUtil {

    /** Sign-in goes through the OAuth provider's account chooser (no user name and password screen). */
    public static final boolean IS_COMPLETE_OAUTH_FLOW = true;

    /** Components kept in the recently visited list. */
    private static final int RECENTLY_VISITED_LIMIT = 20;

    /**
     * The table lives in the records database and is created on first use by
     * getAccessedComponentsDatabase.
     */
    private static final String ACCESSED_COMPONENTS_TABLE = "accessed_components";

    /**
     * Held statically so any caller can reach the offline service; it is null until
     * setOfflineService is called.
     */
    private static OfflineService offlineService;
    /**
     * Set by the splash flow through setIsFromSplash and reset to false by logOut.
     */
    private static boolean isFromSplash = false;

    public static boolean isBookingsService() {
        return ZOHOCreator.INSTANCE.isBookingsService();
    }

    /** This build is not the work-app flavour. */
    public static boolean isWorkApp() {
        return false;
    }

    /** This flavour's scopes (ZCreatorApplicationExtension) have no connection scopes. */
    public static boolean isConnectionsFeatureEnabled() {
        return false;
    }

    public static boolean isOfflineComponentsSupported() {
        // Offline components are on unless the build configuration restricts them.
        return !ZOHOCreator.INSTANCE.getBuildConfiguration().getRestrictOffline();
    }

    public static boolean isBaihui(Context context) {
        return context.getSharedPreferences("BAIHUI", Context.MODE_PRIVATE).getBoolean("ISBAIHUI", false);
    }

    public static void toggleAppBaihuiPreference(Context context, boolean isBaihui) {
        // Turning the flag off removes the key rather than storing false, so isBaihui falls back
        // to its false default. commit writes synchronously, unlike the apply calls elsewhere.
        SharedPreferences.Editor editor = context.getSharedPreferences("BAIHUI", Context.MODE_PRIVATE).edit();
        if (isBaihui) {
            editor.putBoolean("ISBAIHUI", true);
        } else {
            editor.remove("ISBAIHUI");
        }
        editor.commit();
    }

    public static int getThemeColorType() {
        // The open application's theme wins; with no application open, the app-wide theme color
        // applies.
        ZCApplication application = ZOHOCreator.INSTANCE.getCurrentApplication();
        if (application != null) {
            return application.getThemeColor();
        }
        return ZOHOCreator.INSTANCE.getAppThemeColor();
    }

    public static void setIsFromSplash(boolean fromSplash) {
        isFromSplash = fromSplash;
    }

    public static boolean isFromSplash() {
        return isFromSplash;
    }

    public static OfflineService getOfflineService() {
        return offlineService;
    }

    public static void setOfflineService(OfflineService service) {
        offlineService = service;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing activity manager counts as not running.
        if (manager == null) {
            return false;
        }
        // Matches by class name. Since Android 8.0, getRunningServices returns only the caller's
        // own services, so only this app's services can match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ---- server settings file (filesDir/urlRequirements.txt) ----

    /**
     * Writes the server settings one value a line: prefix, creator domain, accounts domain, service
     * name, scope, production, and the four optional values (empty when null). ZCAppConfiguration
     * reads the first six back at the next start.
     */
    public static void saveURLRequirements(Context context, String prefix, String creatorDomain, String accountsDomain,
                                           String serviceName, String scope, String production, String extra1,
                                           String extra2, String extra3) {
        // The file is overwritten on each save, not appended to.
        File file = new File(context.getFilesDir(), "urlRequirements.txt");
        // A null production is written as "true", and other nulls become empty lines. The file
        // therefore always has nine lines in the same order; for example, a null extra2 leaves the
        // eighth line blank.
        String[] values = {prefix, creatorDomain, accountsDomain, serviceName, scope,
                production == null ? "true" : production, extra1, extra2, extra3};
        try {
            FileWriter writer = new FileWriter(file);
            for (String value : values) {
                writer.write(value == null ? "" : value);
                writer.write("\n");
            }
            writer.close();
        } catch (IOException e) {
            Log.e("MobileUtil", "Save Url Requirement Failed: " + e.getMessage());
        }
    }

    /** The lines of filesDir/urlRequirements.txt, or null when there is none. */
    public static List<String> loadURLRequirements(Context context) {
        File file = new File(context.getFilesDir(), "urlRequirements.txt");
        // A missing file means no saved settings. Callers get null in that case, as they also do
        // on any read error.
        if (!file.exists()) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            Log.e("MobileUtil", "Load Url Requirement Failed: " + e.getMessage());
            return null;
        }
        // A file ending in a line break keeps its last (seventh) value as an empty line.
        while (lines.size() < 7 && lines.size() >= 6) {
            // Only a list of exactly six lines is padded, to seven. Lists of five lines or of nine
            // are returned as read, so callers must still check the size.
            lines.add("");
        }
        return lines;
    }

    // ---- language ----

    /** Applies the language ("en", "zh_CN", ...) to the context's resources. */
    public static void changeLang(String lang, Context context) {
        // Null or empty input leaves the current locale alone.
        if (lang == null || lang.isEmpty()) {
            return;
        }
        Locale locale;
        // Codes with an underscore split into language and country. For example, "zh_CN" gives
        // Locale("zh", "CN"), and "pt_" gives Locale("pt", "") because split drops the trailing
        // empty part.
        if (lang.contains("_")) {
            String[] parts = lang.split("_");
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        } else {
            locale = new Locale(lang);
        }
        // Setting the JVM default as well as the resources keeps formatting that uses
        // Locale.getDefault in the same language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Only this context's resources change. Views already shown keep their text until they are
        // recreated, which is why the dialog's click handler calls recreate.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Lets the user pick the app's language; "def" stands for the device language. */
    public static void showLanguageDialog(final Activity activity, final List<String> languageList) {
        final String[] names = new String[languageList.size()];
        for (int i = 0; i < languageList.size(); i++) {
            String code = languageList.get(i);
            // Each language is named in its own language, so "de" shows as "Deutsch"; "def" uses
            // the app's string instead.
            names[i] = "def".equals(code) ? activity.getString(R.string.settings_label_language_default)
                    : new Locale(code).getDisplayLanguage(new Locale(code));
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.settings_label_language))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = languageList.get(which);
                        SharedPreferences.Editor editor = activity.getSharedPreferences("LanguagePreferences", Context.MODE_PRIVATE).edit();
                        // Choosing the device default removes the stored key, so no saved choice
                        // remains, and the device's language is applied.
                        if ("def".equals(code)) {
                            editor.remove("LANGUAGE");
                            changeLang(ZOHOCreator.INSTANCE.getDeviceLocale().getLanguage(), activity);
                        } else {
                            editor.putString("LANGUAGE", code);
                            changeLang(code, activity);
                        }
                        editor.apply();
                        // recreate rebuilds the activity so its views are inflated under the new
                        // configuration.
                        activity.recreate();
                    }
                }).show();
    }

    // ---- multi window and night use (usage events) ----

    /**
     * Sends the multi-window usage event once per stored use; on sign-out the stored use is sent
     * and cleared.
     */
    public static void checkAndNotifyMultiWindowModePref(Context context, boolean isSignOut) {
        SharedPreferences preferences = context.getSharedPreferences("MultiWindowModePref", Context.MODE_PRIVATE);
        // The event goes out once per recorded use. IS_NOTIFIED blocks repeats until the file is
        // cleared and a new use is stored.
        if (preferences.getBoolean("IS_MULTI_WINDOW_MODE_ACCESSED", false) && !preferences.getBoolean("IS_NOTIFIED", false)) {
            ZOHOCreator.INSTANCE.addJAnalyticsEvent(6041);
            preferences.edit().putBoolean("IS_NOTIFIED", true).apply();
        }
        if (isSignOut) {
            // Clearing happens after the send, so a sign-out first reports a pending use and then
            // starts the next session fresh.
            preferences.edit().clear().apply();
        }
    }

    public static void checkAndStoreMultiWindowModeAccessInPref(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            Context context = ZCBaseUtil.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences("MultiWindowModePref", Context.MODE_PRIVATE);
            // Once a use is recorded it is not rewritten, so IS_NOTIFIED is reset to false only on
            // the first use after a clear.
            if (!preferences.getBoolean("IS_MULTI_WINDOW_MODE_ACCESSED", false)) {
                preferences.edit().putBoolean("IS_MULTI_WINDOW_MODE_ACCESSED", true).putBoolean("IS_NOTIFIED", false).apply();
            }
        }
    }

    /**
     * Counts launches between 9 pm and 6 am; the count is sent as a usage event and reset on
     * sign-out.
     */
    public static void checkAndIncrementCountForAccessingAppInNight(Context context, boolean isSignOut) {
        SharedPreferences preferences = context.getSharedPreferences("NightAccessPref", Context.MODE_PRIVATE);
        if (isSignOut) {
            // The total is reported only when it is positive, and the file is then cleared, so the
            // count covers calls since the previous sign-out.
            int count = preferences.getInt("COUNT", 0);
            if (count > 0) {
                java.util.HashMap<String, String> properties = new java.util.HashMap<String, String>();
                properties.put("COUNT", String.valueOf(count));
                ZOHOCreator.INSTANCE.addJAnalyticsEvent(6042, properties);
            }
            preferences.edit().clear().apply();
            return;
        }
        // HOUR_OF_DAY runs from 0 to 23, so the hours 21 to 23 and 0 to 5 count. A call at 05:59
        // counts and one at 06:00 does not.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 21 || hour < 6) {
            preferences.edit().putInt("COUNT", preferences.getInt("COUNT", 0) + 1).apply();
        }
    }

    // ---- offline ----

    public static boolean isOfflineSetupFlowNotified(Context context) {
        // Defaults to false until setOfflineSetupFlowNotified stores true.
        return context.getSharedPreferences("OfflineSetupPref", Context.MODE_PRIVATE).getBoolean("IS_OFFLINE_SETUP_FLOW_NOTIFIED", false);
    }

    public static void setOfflineSetupFlowNotified(Context context) {
        context.getSharedPreferences("OfflineSetupPref", Context.MODE_PRIVATE).edit().putBoolean("IS_OFFLINE_SETUP_FLOW_NOTIFIED", true).apply();
    }

    /** The records database helper, made and handed to the framework when there is none yet. */
    public static ZCRecordsDBHelper initializeAndGetZCRecordsDBHelper(Context context) {
        ZCRecordsDBHelper helper = ZOHOCreator.INSTANCE.getRecordDBHelper();
        // A helper whose tables were all deleted is replaced by a fresh one, which is also handed
        // to the framework. Otherwise the existing helper is reused.
        if (helper == null || helper.isAllTablesDeleted()) {
            helper = new RecordsDBHelper(context);
            ZOHOCreator.INSTANCE.setRecordsDBHelper(helper);
        }
        return helper;
    }

    /**
     * Starts the component syncing service on the jobs it saved (EXECUTE_PENDING), and binds to
     * it, when components wait to be stored offline for a signed-in user.
     */
    public static void initializeAndStartOfflineSyncingServiceIfRequired(Context context) {
        // Nothing starts for a signed-out user or for a build that restricts offline components.
        if (!ZOHOUser.isUserLoggedIn() || !isOfflineComponentsSupported()) {
            return;
        }
        ZCRecordsDBHelper helper = initializeAndGetZCRecordsDBHelper(context);
        ZCRecordsDBHelper.OfflineSetupQueryConstraints constraints = new ZCRecordsDBHelper.OfflineSetupQueryConstraints();
        // Default constraints ask whether any component at all still has offline setup pending.
        if (helper.isOfflineSetupIsPendingForAnyComponent(constraints)) {
            Intent intent = new Intent(context, OfflineComponentSyncingService.class).putExtra("EXECUTE_PENDING", true);
            // From Android 8.0, a start that may come from the background must use
            // startForegroundService. The service must then call startForeground soon afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Binding happens only on the path where the service was just started.
            OfflineComponentSyncingServiceApplicationBindingHelper.INSTANCE.bindToOfflineService();
        }
    }

    // ---- sign-in and sign-out ----

    /** Work done once a user is signed in, before the next screen opens. */
    public static void doInitialWorkAfterLogin(Context context) {
        // The records helper is made first, then the sign-in is marked complete, then
        // notifications are registered.
        initializeAndGetZCRecordsDBHelper(context);
        CreatorOAuthUtil.setLoginComplete(context);
        ZCreatorApplication.delegate.registerNotification();
    }

    /** Asks for confirmation (unless alwaysSignOut) and signs the user out. */
    public static void signOut(Activity activity, boolean alwaysSignOut) {
        // A null second argument and false are passed as given; SignOutInternalCallback receives
        // the activity for the steps after sign-out.
        SignOutUtil.INSTANCE.signOut(activity, null, alwaysSignOut, null, false, new SignOutInternalCallback(activity, null));
    }

    /** Forgets the signed-in user's session state kept by the app. */
    public static void logOut() {
        // Only in-memory state is reset here. Preference files and the accessed components table
        // are cleared by their own methods.
        isFromSplash = false;
        ZOHOCreator.INSTANCE.setCurrentApplication(null);
        ZOHOCreator.INSTANCE.setCurrentComponent(null);
        ZOHOCreator.INSTANCE.setCurrentSectionList(null);
    }

    /**
     * Tells of a failed sign-in; unless the network was missing, the user may send feedback about
     * it, with the error and its trace as the logs.
     */
    public static void handleOAuthError(final Activity activity, CreatorOAuthProvider.OAuthErrorCode errorCode) {
        // A missing network gets only a toast, with no offer to send feedback.
        if (errorCode == CreatorOAuthProvider.OAuthErrorCode.NETWORK_ERROR) {
            Toast.makeText(activity, activity.getString(R.string.commonerror_nonetwork), Toast.LENGTH_LONG).show();
            return;
        }
        // The error code, when there is one, is shown in brackets after both the message and the
        // title; a code X appears as " (X)".
        String code = errorCode.getIamErrorCode() != null ? " (" + errorCode.getIamErrorCode() + ")" : "";
        final AlertDialog dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "",
                activity.getString(R.string.commonerror_erroroccured) + code, activity.getString(R.string.accounts_feedback),
                activity.getString(R.string.ui_label_ok));
        // The intent is built before any tap and is started only by the positive button.
        final Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("IS_ERROR_OCCURRED_DURING_LOGIN", true);
        intent.putExtra("TITLE", activity.getString(R.string.loginscreen_label_signinfailed) + code);
        // The logs always name the enum constant and add the stack trace only when one was kept.
        String logs = "Sign-in error: " + errorCode.name() + code;
        if (errorCode.getIamErrorTrace() != null) {
            logs += "\n" + Log.getStackTraceString(errorCode.getIamErrorTrace());
        }
        intent.putExtra("LOGS_TO_APPEND_DURING_SUBMIT", logs);
        // The positive button, labelled with the feedback string, dismisses the dialog before
        // opening FeedbackActivity with the extras above.
        ZCBaseUtil.getAlertDialogButton(dialog, DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.startActivity(intent);
            }
        });
    }

    /** Only release builds warn about rooted devices, once per install. */
    public static boolean checkDeviceRootedIfRequired(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("CreatorAppPref", Context.MODE_PRIVATE);
        // The stored flag is checked first, so the root check runs only until the alert has been
        // shown once.
        return !preferences.getBoolean("IS_ROOTED_DEVICE_ALERT_SHOWN", false) && ZCreatorApplication.isDeviceRooted();
    }

    /**
     * Warns that the device is rooted; true while the alert is open, and its button goes on with
     * the sign-in through the given listener.
     */
    public static boolean showAlertDialogForRootedDevice(final Activity activity, final View.OnClickListener signInListener) {
        // The flag is saved before the dialog appears, so cancelling still counts as shown, and
        // checkDeviceRootedIfRequired returns false from then on.
        activity.getSharedPreferences("CreatorAppPref", Context.MODE_PRIVATE).edit().putBoolean("IS_ROOTED_DEVICE_ALERT_SHOWN", true).apply();
        final AlertDialog dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "",
                activity.getString(R.string.loginscreen_message_rooteddevice), activity.getString(R.string.ui_label_continue),
                activity.getString(R.string.ui_label_cancel));
        ZCBaseUtil.getAlertDialogButton(dialog, DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The listener receives a null view, so it must not rely on its argument.
                signInListener.onClick(null);
            }
        });
        return true;
    }

    // ---- recently visited components (records database, table accessed_components) ----

    private static SupportSQLiteDatabase getAccessedComponentsDatabase(Context context) {
        // Each call opens the writable database and runs CREATE TABLE IF NOT EXISTS, so readers
        // and deleters work even before the first insert.
        SupportSQLiteDatabase database = new RecordsDataBaseStorage(context.getApplicationContext()).getWritableDatabase();
        // The primary key of user, owner, app, component and environment makes a revisit replace
        // its row rather than add another.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + ACCESSED_COMPONENTS_TABLE + "(ZUID text, APP_OWNER text, APP_LINK_NAME text, APP_NAME text, "
                + "COMPONENT_LINK_NAME text, COMPONENT_NAME text, COMPONENT_TYPE text, ENVIRONMENT text, DEMO_USER_ID text, "
                + "COMPONENT_SPECIFIC_PROPERTIES text, ACCESSED_TIME integer, PRIMARY KEY(ZUID, APP_OWNER, APP_LINK_NAME, COMPONENT_LINK_NAME, ENVIRONMENT))");
        return database;
    }

    private static String getCurrentZuid() {
        try {
            ZOHOUser user = ZOHOUser.Companion.getUserObject(false);
            // A missing user or ZUID, or a ZCException, gives an empty string instead of null, so
            // the ZUID=? bindings always receive a string.
            return user != null && user.getZuId() != null ? user.getZuId() : "";
        } catch (ZCException e) {
            return "";
        }
    }

    public static void insertAccessedComponents(Context context, String appName, ZCEnvironment environment, String demoUserId, ZCComponent component) {
        // Components not tied to an application are not recorded.
        if (component == null || component.getZCApp() == null) {
            return;
        }
        // A null environment is stored as production.
        ZCEnvironment env = environment == null ? ZCEnvironment.PRODUCTION : environment;
        ContentValues values = new ContentValues();
        values.put("ZUID", getCurrentZuid());
        values.put("APP_OWNER", component.getAppOwner());
        values.put("APP_LINK_NAME", component.getAppLinkName());
        values.put("APP_NAME", appName);
        values.put("COMPONENT_LINK_NAME", component.getComponentLinkName());
        values.put("COMPONENT_NAME", component.getComponentName());
        values.put("COMPONENT_TYPE", component.getType().name());
        values.put("ENVIRONMENT", RecordsDBHelper.DBConstants.convertEnvironmentToString(env));
        values.put("DEMO_USER_ID", demoUserId);
        values.put("COMPONENT_SPECIFIC_PROPERTIES", component.getComponentSpecificPropertiesJSON());
        values.put("ACCESSED_TIME", System.currentTimeMillis());
        SupportSQLiteDatabase database = getAccessedComponentsDatabase(context);
        // CONFLICT_REPLACE refreshes the time of a component already in the list, moving it to the
        // top. The DELETE that follows keeps the 20 newest ACCESSED_TIME values for this user, so
        // a 21st distinct visit removes the oldest row. Rows that share a kept time stay together.
        database.insert(ACCESSED_COMPONENTS_TABLE, SQLiteDatabase.CONFLICT_REPLACE, values);
        // Only the latest components are kept.
        database.execSQL("DELETE FROM " + ACCESSED_COMPONENTS_TABLE + " WHERE ZUID=? AND ACCESSED_TIME NOT IN (SELECT ACCESSED_TIME FROM "
                + ACCESSED_COMPONENTS_TABLE + " WHERE ZUID=? ORDER BY ACCESSED_TIME DESC LIMIT " + RECENTLY_VISITED_LIMIT + ")",
                new Object[]{getCurrentZuid(), getCurrentZuid()});
    }

    /** The signed-in user's recently visited components, latest first. */
    public static List<AccessedComponents> getRecentlyVisited(Context context) {
        List<AccessedComponents> list = new ArrayList<AccessedComponents>();
        SupportSQLiteDatabase database = getAccessedComponentsDatabase(context);
        // Rows come back newest first and only for the current ZUID, so another user's visits on
        // the same device are not returned.
        Cursor cursor = database.query("SELECT APP_NAME, APP_LINK_NAME, COMPONENT_NAME, COMPONENT_LINK_NAME, APP_OWNER, COMPONENT_TYPE, ACCESSED_TIME, "
                + "COMPONENT_SPECIFIC_PROPERTIES, ENVIRONMENT, DEMO_USER_ID FROM " + ACCESSED_COMPONENTS_TABLE + " WHERE ZUID=? ORDER BY ACCESSED_TIME DESC",
                new Object[]{getCurrentZuid()});
        try {
            while (cursor.moveToNext()) {
                ZCComponentType type;
                try {
                    // A stored type name that matches no enum constant becomes UNKNOWN instead of
                    // failing the whole list.
                    type = ZCComponentType.valueOf(cursor.getString(5));
                } catch (IllegalArgumentException e) {
                    type = ZCComponentType.UNKNOWN;
                }
                list.add(new AccessedComponents(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), type, new Timestamp(cursor.getLong(6)), cursor.getString(7),
                        RecordsDBHelper.DBConstants.convertStringToEnvironment(cursor.getString(8)), cursor.getString(9)));
            }
        } finally {
            // The cursor is closed even when a row fails to convert.
            cursor.close();
        }
        return list;
    }

    /** Forgets every recently visited component (sign-out). */
    public static void deleteAccessedComponents(Context context) {
        // Deletes the rows of every user, not just the current ZUID.
        getAccessedComponentsDatabase(context).execSQL("DELETE FROM " + ACCESSED_COMPONENTS_TABLE);
    }

    /** Forgets one component, e.g. one the server no longer has. */
    public static void deleteAccessedComponents(ZCComponent component, AppCompatActivity activity) {
        if (component == null) {
            return;
        }
        // Matches owner, app and component in every environment and for every user, since ZUID and
        // ENVIRONMENT are not part of the condition.
        getAccessedComponentsDatabase(activity).execSQL("DELETE FROM " + ACCESSED_COMPONENTS_TABLE
                        + " WHERE APP_OWNER=? AND APP_LINK_NAME=? AND COMPONENT_LINK_NAME=?",
                new Object[]{component.getAppOwner(), component.getAppLinkName(), component.getComponentLinkName()});
    }

    /**
     * Formats with the device's default time zone and locale, so "today" and "yesterday" turn over
     * at local midnight.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /** Today in the format of AccessedComponents.getDateValue. */
    public static String getCurentDate() {
        return DATE_FORMAT.format(new Date());
    }

    public static String getYesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the month and year as needed, so the first day of a month gives the
        // last day of the previous one.
        calendar.add(Calendar.DATE, -1);
        return DATE_FORMAT.format(calendar.getTime());
    }

    // ---- errors, feedback and support ----

    public static void addJAnalyticsNonFatalException(String message, Throwable throwable) {
        ZOHOCreator.INSTANCE.addJAnalyticsNonFatalException(message, throwable);
    }

    public static void reportError(ZCTaskInvoker taskInvoker, ZCException exception, TaskStatusCallback callback) {
        // Without a context the report is dropped silently.
        if (taskInvoker.getContext() != null) {
            reportError(taskInvoker.getContext(), exception, null, callback);
        }
    }

    /** Opens the error report sheet for the exception over the current screen. */
    public static void reportError(Context context, ZCException exception, String message, TaskStatusCallback callback) {
        // A context that is not an AppCompatActivity falls back to ZCBaseUtil's current activity.
        // No sheet is shown when that activity is missing, is not AppCompat, or is finishing.
        Activity activity = context instanceof AppCompatActivity ? (Activity) context : ZCBaseUtil.getActivity();
        if (!(activity instanceof AppCompatActivity) || activity.isFinishing()) {
            return;
        }
        if (message != null) {
            // A caller's message wraps the exception in a new ZCException that keeps the original
            // message, type and API status code. String.valueOf turns a null message into "null".
            exception = new ZCException(String.valueOf(exception.getMessage()), exception.getType(), exception.getApiStatusCode(), message, true);
        }
        ErrorReportingBottomSheetFragment.Companion.newInstance(exception, callback)
                .show(((AppCompatActivity) activity).getSupportFragmentManager(), "ErrorReporting");
    }

    /** App, device and user details that error reports and feedback carry. */
    public static String getAppDeviceDetails(Context context) {
        StringBuilder builder = new StringBuilder("------- App Details -------");
        try {
            // A failure to read the package info drops only the version line; the rest is still
            // built.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            builder.append("\nApp Version: ").append(packageInfo.versionName);
        } catch (Exception e) {
            Log.e("MobileUtil", e.getMessage() == null ? "" : e.getMessage());
        }
        builder.append("\nDevice: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        builder.append("\nAndroid Version: ").append(Build.VERSION.RELEASE);
        builder.append("\nServer: ").append(ZOHOCreator.INSTANCE.defaultCreatorDomainValue());
        try {
            // The ZUID line is added only for a signed-in user. A ZCException is logged and leaves
            // it out.
            ZOHOUser user = ZOHOUser.Companion.getUserObject(false);
            if (user != null) {
                builder.append("\nZUID: ").append(user.getZuId());
            }
        } catch (ZCException e) {
            Log.e("MobileUtil", e.getMessage() == null ? "" : e.getMessage());
        }
        return builder.toString();
    }

    /**
     * The application a feedback form speaks of: the current application's owner and link name,
     * remembered under the key suffix, with the portal id for portals.
     */
    public static String getAppDetailsForFeedbackForm(Activity activity, boolean isPortal, boolean isOldWorkApp, String prefKeySuffix) {
        SharedPreferences preferences = activity.getSharedPreferences("FeedbackFormPref", Context.MODE_PRIVATE);
        ZCApplication application = ZOHOCreator.INSTANCE.getCurrentApplication();
        String details;
        if (application != null) {
            // Owner and link name are joined by slashes, so owner "owner1" and app "app1" give
            // "owner1/app1". A portal also adds "/portal:" and the portal id.
            details = application.getAppOwner() + "/" + application.getAppLinkName();
            if (isPortal) {
                details += "/portal:" + ZOHOCreator.getPortalID();
            }
            // Saved under the suffix so that a later call with no open application can still fill
            // the form. Before anything is saved, that fallback is an empty string.
            preferences.edit().putString("APP_DETAILS" + prefKeySuffix, details).apply();
        } else {
            details = preferences.getString("APP_DETAILS" + prefKeySuffix, "");
        }
        if (isOldWorkApp) {
            // The work-app mark is added after saving and loading, so it is never stored and is
            // appended afresh on each call.
            details += "/workapp";
        }
        return details;
    }

    public static boolean isShakeFeedbackEnabledInSettings(Context context) {
        // Mode 0 is MODE_PRIVATE; the setting counts as off until it is stored.
        return context.getSharedPreferences("SHAKE_FEEDBACK_PREFERENCES", 0).getBoolean("IS_SHAKE_FEEDBACK_ENABLED", false);
    }

    /** A shake opens the feedback screen over the current screen. */
    public static void doShakeAction(AppCompatActivity activity, boolean isDeviceShaked) {
        // All three conditions must hold: a real shake, an activity that is not finishing, and the
        // setting turned on.
        if (!isDeviceShaked || activity.isFinishing() || !isShakeFeedbackEnabledInSettings(activity)) {
            return;
        }
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra("IS_FROM_SHAKE", true);
        activity.startActivity(intent);
    }

    public static String getPrivacyPolicyURL() {
        return ZCBaseUtil.getApplicationContext().getString(R.string.settings_url_privacypolicy);
    }

    public static void openChromeTab(Activity activity, String url) {
        if (activity == null || url == null) {
            return;
        }
        try {
            // A custom tab is tried first. Any exception from it falls back to a plain ACTION_VIEW
            // intent for the same URL.
            new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static Bitmap roundCornerImage(Bitmap source, float radius) {
        // The output is a new ARGB_8888 bitmap of the same size; the source bitmap is not drawn
        // on.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
        // where that mask is opaque, so the corners outside the radius stay transparent. With
        // radius 16 on a 100x100 image, the pixels beyond each 16-pixel corner arc are cleared.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }

    // ---- bookings flavour ----

    /** Whether the bookings application's sections are already in the cache. */
    public static boolean isBookingsAppSectionsCached(ZCApplication application) {
        // True only when the owner and link name are known and either of the cached section list
        // files exists.
        return application != null && application.getAppOwner() != null && application.getAppLinkName() != null
                && (com.zoho.creator.framework.utils.ZCFileUtil.INSTANCE.getSectionListMetaFile(application.getAppOwner(), application.getAppLinkName()).exists()
                || com.zoho.creator.framework.utils.ZCFileUtil.INSTANCE.getSectionListMetaJSONFile(application.getAppOwner(), application.getAppLinkName()).exists());
    }

    /** Shows the account error of the bookings service on its error page. */
    public static void updateErrorPageUIForBookings(View errorLayout, Activity activity, ZCException exception) {
        TextView messageView = errorLayout.findViewById(R.id.bookings_error_message_textview);
        if (messageView != null) {
            // Falls back to the generic error text when there is no exception or no message. A
            // layout without the message view is left unchanged.
            messageView.setText(exception != null && exception.getMessage() != null ? exception.getMessage()
                    : activity.getString(R.string.commonerror_erroroccured));
        }
    }
}
