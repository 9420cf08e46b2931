/*
 * Sets up the process-wide application object and publishes it through the static delegate for
 * code such as the messaging service. onCreate runs in a fixed order: user storage and OAuth
 * provider, app configuration, analytics, theme, preferences and sign-in mode, work scheduling,
 * runtime broadcast receivers, a crash handler, reporting of saved crash data, app lock and the
 * shake-feedback setting. The crash handler builds a crash and heap report through
 * doWorkAfterCrash. When memory runs out there, the report is saved to SharedPreferences, and the
 * next onCreate reads it back and reports it. The instance also owns a ViewModelStore, so
 * application-wide view models such as the notification count outlive every activity.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zoho.bookings.a.R;
import com.zoho.creator.a.utils.AndroidNotificationUtil;
import com.zoho.creator.a.viewmodel.NotificationCountViewModel;
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper;
import com.zoho.creator.framework.model.notification.ZCPushNotification;
import com.zoho.creator.framework.user.ZOHOUser;
import com.zoho.creator.framework.utils.ZCAPI;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.StorageMigration;
import com.zoho.creator.ui.base.StorageUtil;
import com.zoho.creator.ui.base.TypefaceManager;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextStyleExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCreatorApplication extends Application implements ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Field initializers run during construction, so these scopes are computed before
     * attachBaseContext and onCreate have run.
     */
    public final String oAuthScopes = ZCreatorApplicationExtension.getOAuthScopes(this);
    public final String devOAuthScopes = ZCreatorApplicationExtension.getOAuthScopes(this, 2);
    /**
     * Returned by getViewModelStore; it lives as long as the process, so no activity ever clears
     * view models created from it.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private boolean isAccerlerometerAvailable;
    /**
     * Assigned first in onCreate; static callers such as the messaging service read it and would
     * get null before that.
     */
    public static ZCreatorApplication delegate;
    public static boolean isCodeSignedApp = false;
    public static boolean isCustomizedPortalApp = false;
    public static boolean isPortalDetailsFromFile = false;

    public ZCreatorApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup so that code started further down can already reach the
        // instance.
        delegate = this;
        ZOHOUser.setUserStorage(new MobileUserStorage(getApplicationContext()));
        ZCBaseUtil.setApplicationContext(getApplicationContext());
        CreatorOAuthUtil.getOAuthProvider().init(getApplicationContext());

        SharedPreferences automationAppPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // When the Login preferences mark an automation run, the default provider is replaced and
        // the new one is initialized as well.
        if (automationAppPref.getBoolean("Is_Automation", false)) {
            CreatorOAuthUtil.setDefaultOAuthProvider(3);
            CreatorOAuthUtil.getOAuthProvider().init(getApplicationContext());
        }

        ZCAppConfiguration.initializeAppConfigurationSettings(this);
        CreatorJAnalyticsUtil.Companion.initZAnalytics(this);
        applyDarkModePreference();
        TypefaceManager.Companion.addTextStyleExtractor(ZCCustomTextStyleExtractor.getInstance());
        loadPreferences();
        // A signed-in user turns OAuth mode on and restores the user data. Otherwise OAuth mode is
        // turned off only when a stored auth token exists and the app is code-signed or a customer
        // portal; in every other case the flag keeps its current value.
        if (CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(getApplicationContext())) {
            ZOHOCreator.INSTANCE.setOAuthImplementationEnabled(true);
            CreatorOAuthUtil.getOAuthProvider().setZohoUserFromUserData(getApplicationContext());
        } else {
            if (ZOHOUser.getAuthTokenForOAuth() != null && (isCodeSignedApp || ZCBaseUtil.isCustomerPortalApp(this))) {
                ZOHOCreator.INSTANCE.setOAuthImplementationEnabled(false);
            }
        }
        enableDeepLinkingIntentFilter();
        ZOHOCreator.INSTANCE.setMobileInterface(new MobileInterfaceImplementation());
        StorageUtil.init(getApplicationContext());
        // Runs before the receivers and scheduleOfflineSync below, so work scheduled there finds
        // WorkManager ready.
        initializeWorkManagerIfNotInitialized();

        // From Android 7.0, connectivity broadcasts reach only receivers registered at runtime.
        // These receivers are therefore registered in code and live as long as the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            IntentFilter alarmRescheduleIntentFilter = new IntentFilter();
            alarmRescheduleIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            alarmRescheduleIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            alarmRescheduleIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            alarmRescheduleIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(new AlarmRescheduleReceiver(), alarmRescheduleIntentFilter);
            registerReceiver(new AutoSyncTaskScheduleBroadcastReceiver(), new IntentFilter(AutoSyncTaskScheduleBroadcastReceiver.Companion.getActionString(this)));
        }

        scheduleOfflineSync();
        AndroidNotificationUtil.INSTANCE.removeOldNotifications(this);
        // Keeps the previous handler so that, after local reporting, the crash is still passed on
        // to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // If any cleanup step throws, the outer catch reports that failure along with the
                // original message and still passes the crash on, so the handler always ends the
                // crash.
                try {
                    ZCreatorApplication.doWorkAfterCrash(ZCreatorApplication.this, e);

                    // Nested try, so a failure while stopping the offline service does not skip
                    // clearing notifications and forwarding the crash.
                    try {
                        if (MobileUtil.getOfflineService() != null && MobileUtil.isMyServiceRunning(OfflineService.class, getApplicationContext())) {
                            Intent intent = new Intent(getApplicationContext(), OfflineService.class);
                            stopService(intent);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }

                    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(666);
                    mNotificationManager.cancelAll();
                    e.printStackTrace();
                    if (defaultExceptionHandler != null) {
                        defaultExceptionHandler.uncaughtException(thread, e);
                    } else {
                        MobileUtil.addJAnalyticsNonFatalException("Exception not reported", e);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                } catch (Throwable tr) {
                    JSONObject data = new JSONObject();
                    // If the message cannot be stored, it is logged and the report goes out
                    // without it.
                    try {
                        data.put("Error Message", e.getMessage());
                    } catch (JSONException exe) {
                        Log.e("Uncaught Exception", e.getMessage());
                    }
                    ZOHOCreator.INSTANCE.addJAnalyticsNonFatalException("Uncaught Exception Handler", tr, data);

                    if (defaultExceptionHandler != null) {
                        defaultExceptionHandler.uncaughtException(thread, e);
                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        });

        // doWorkAfterCrash leaves these entries when a previous crash ran out of memory; they are
        // reported on this start.
        SharedPreferences sharedPreferences = getSharedPreferences("CrashLogPreferences", Context.MODE_PRIVATE);
        String crashLogMessage = sharedPreferences.getString("LOG_MESSAGE", null);
        if (crashLogMessage != null && !crashLogMessage.isEmpty()) {
            try {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("LOG", crashLogMessage);
                ZOHOCreator.INSTANCE.addJAnalyticsEvent(12004, hashMap);
            } catch (Throwable th) {
                th.printStackTrace();
                ZOHOCreator.INSTANCE.addJAnalyticsNonFatelException("Reporting out of memory", th);
            }

            // The entry is removed only after writeCrashLog succeeds, so a failed write is tried
            // again on the next start.
            try {
                ZCAPI.writeCrashLog(crashLogMessage);
                sharedPreferences.edit().remove("LOG_MESSAGE").apply();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        try {
            String memoryInfo = sharedPreferences.getString("MEMORY_INFO", null);
            if (memoryInfo != null && !memoryInfo.isEmpty()) {
                HashMap<String, String> hashMap = new HashMap<String, String>(1);
                hashMap.put("LOG", memoryInfo);
                ZOHOCreator.INSTANCE.addJAnalyticsEvent(12005, hashMap);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // App lock uses CustomPinActivity as the PIN screen and shows the launcher icon as its
        // logo.
        LockManager<CustomPinActivity> mLockManager = LockManager.getInstance();
        mLockManager.enableAppLock(this, CustomPinActivity.class);
        mLockManager.getAppLock().setLogoId(R.mipmap.ic_launcher);
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
        SharedPreferences feedbackPref = getApplicationContext().getSharedPreferences("SHAKE_FEEDBACK_PREFERENCES", 0);
        // An existing stored entry is left unchanged and marks the accelerometer as available. On
        // first run the entry is set from the device's accelerometer feature and written
        // synchronously with commit.
        if (feedbackPref.contains("IS_SHAKE_FEEDBACK_ENABLED")) {
            feedbackPref.getBoolean("IS_SHAKE_FEEDBACK_ENABLED", false);
            isAccerlerometerAvailable = true;
        } else if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            SharedPreferences.Editor editor = feedbackPref.edit();
            editor.putBoolean("IS_SHAKE_FEEDBACK_ENABLED", true);
            editor.commit();
            isAccerlerometerAvailable = true;
        } else {
            SharedPreferences.Editor editor = feedbackPref.edit();
            editor.putBoolean("IS_SHAKE_FEEDBACK_ENABLED", false);
            editor.commit();
            isAccerlerometerAvailable = false;
        }
        // Started last and asynchronously, after StorageUtil.init has run above.
        StorageMigration.INSTANCE.runScopedStorageMigrationAsync(this);
    }

    /**
     * Schedules auto-sync only when a records DB helper exists and reports offline components as
     * available.
     */
    private void scheduleOfflineSync() {
        ZCRecordsDBHelper dbHelper = ZOHOCreator.INSTANCE.getRecordDBHelper();
        boolean isOfflineEnabled = dbHelper !=null && dbHelper.isOfflineComponentsAvailable(false);
        if(isOfflineEnabled)
            OfflineSyncingUtil.INSTANCE.scheduleAutoSyncIfEnabledByUser(this);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load once
        // onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Copies the insId from the Login preferences only when the framework has none stored. It then
     * refreshes the stored push device id with the current Firebase token, but only when the
     * device is already registered.
     */
    private void loadPreferences() {
        SharedPreferences automationAppPref = getApplicationContext().getSharedPreferences("Login", Context.MODE_PRIVATE);
        String insId = ZOHOCreator.INSTANCE.getInsIdFromPref(getApplicationContext());
        if (insId == null || insId.isEmpty()) {
            if (automationAppPref.getString("insId", null) != null) {
                ZOHOCreator.INSTANCE.storeInsIdInPref(getApplicationContext(), automationAppPref.getString("insId", null));
            }
        }
        // FirebaseApp.getApps is checked first so that FirebaseInstanceId.getInstance is not
        // called without an initialized Firebase app.
        if (ZOHOCreator.INSTANCE.isPushNotificationRegistered(this) && !FirebaseApp.getApps(this).isEmpty() && FirebaseInstanceId.getInstance().getToken() != null) {
            ZOHOCreator.INSTANCE.storePushNotificationDeviceId(this, FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * A missing notification or a nonzero action type gets an intent to the notification details
     * loading screen. Action type 0 returns null, so the posted notification then has no tap
     * action.
     */
    public Intent getOnClickIntent(String data, ZCPushNotification notificationData) {
        Intent intent;
        if (notificationData.getNotification() == null || notificationData.getNotification().getActionType() != 0) {
            NotificationDetailsLoadingScreen.Companion companion = NotificationDetailsLoadingScreen.Companion;
            intent = companion.getIntent(this, notificationData);
            intent.putExtra("notification", true);
            intent.putExtra("EXTERNAL_NOTIFICATION", true);
            // Intents that differ only in extras compare as equal. A fresh action per call stops a
            // PendingIntent with request code 0 from reusing an earlier one and its old extras.
            intent.setAction("" + System.currentTimeMillis());
        } else {
            intent = null;
        }
        return intent;
    }

    /**
     * Called with fresh tokens from the messaging service and from registerNotification.
     */
    void registerWithAppServer(String token) {
        ZOHOCreator.INSTANCE.registerPushNotificationSync(getApplicationContext(), token, null, null);
    }

    /**
     * Does nothing for the bookings service. Otherwise it registers only when the device is not
     * yet registered and a Firebase app with a token exists.
     */
    public void registerNotification() {
        if (MobileUtil.isBookingsService()) {
            return;
        }

        if (!ZOHOCreator.INSTANCE.isPushNotificationRegistered(this) && !FirebaseApp.getApps(this).isEmpty() && FirebaseInstanceId.getInstance().getToken() != null) {
            registerWithAppServer(FirebaseInstanceId.getInstance().getToken());
        }
    }

    public void cancelAllNotificaiton() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Builds one text record: time, exception message, heap figures in MB, and the current
     * activity when one is known. For anything except OutOfMemoryError it adds the "don't keep
     * activities" setting, with -1 when the setting is absent. For OutOfMemoryError the record is
     * sent to analytics at once instead. It then writes the record with writeCrashLog and reports
     * the memory figures.
     */
    public static void doWorkAfterCrash(Context context, Throwable ex) {
        String crashTime = "CRASH:\nTime: " + new Date().toString() + "\tException: " + ex.getMessage();
        Runtime runtime = Runtime.getRuntime();

        long maxHeap = runtime.maxMemory();
        long allocatedHeap = runtime.totalMemory();
        long freeHeap = runtime.freeMemory();

        String memoryInfo = "\nMaximumHeap:" + getInMBytes(maxHeap) + "\tFreeHeap:" + getInMBytes(freeHeap) + "\tTotalHeap:" + getInMBytes(allocatedHeap);

        crashTime = crashTime + memoryInfo;

        Activity activity = ZCBaseUtil.getActivity();

        if (activity != null && activity.getComponentName() != null) {
            crashTime = crashTime + "\nActivity: " + activity.getComponentName().flattenToString();
        }


        if (ex instanceof OutOfMemoryError) {
            try {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("LOG", crashTime);
                ZOHOCreator.INSTANCE.addJAnalyticsEvent(12004, hashMap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                crashTime = crashTime + "\nDont Keep Activities: " + Settings.System.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, -1);
            } else {
                crashTime = crashTime + "\nDont Keep Activities: " + Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, -1);
            }
        }

        try {
            crashTime = crashTime + "\n\n\n";
            ZCAPI.writeCrashLog(crashTime);

            try {
                HashMap<String, String> hashMap = new HashMap<String, String>(1);
                hashMap.put("LOG", memoryInfo);
                ZOHOCreator.INSTANCE.addJAnalyticsEvent(12005, hashMap);
            } catch (OutOfMemoryError e) {
                // Reporting the memory figures ran out of memory, so only they are saved; the next
                // onCreate reports them.
                SharedPreferences.Editor editor = context.getSharedPreferences("CrashLogPreferences", Context.MODE_PRIVATE).edit();
                editor.putString("MEMORY_INFO", memoryInfo);
                editor.apply();
            }
        } catch (OutOfMemoryError e) {
            // Writing the log ran out of memory, so both strings are saved for the next onCreate.
            // Only OutOfMemoryError is caught here, and other throwables reach the crash handler's
            // outer catch.
            SharedPreferences.Editor editor = context.getSharedPreferences("CrashLogPreferences", Context.MODE_PRIVATE).edit();
            editor.putString("LOG_MESSAGE", crashTime);
            editor.putString("MEMORY_INFO", memoryInfo);
            editor.apply();
        }
    }

    /**
     * Integer division by 1024 × 1024 truncates; for example, 1572864 bytes gives 1.
     */
    public static long getInMBytes(long bytes) {
        return (bytes / 1048576);
    }

    public boolean isAccerlerometerAvailable() {
        return isAccerlerometerAvailable;
    }

    /**
     * Runs three checks in turn, and the first hit returns true: build tags containing test-keys,
     * any of the listed su paths existing, then "which su" run from three locations.
     */
    static boolean isDeviceRooted() {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        try {
            String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
        } catch (Throwable throwable) {
            // Fall through to the command checks
        }
        return canExecuteCommand(new String[]{"/system/xbin/which", "su"}) || canExecuteCommand(new String[]{"/system/bin/which", "su"}) || canExecuteCommand(new String[]{"which", "su"});
    }

    /**
     * Returns true only when the command starts and prints at least one line; a failure to start
     * counts as false. A started process is destroyed either way.
     */
    private static boolean canExecuteCommand(String[] command) {
        boolean executedSuccesfully;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line != null) {
                executedSuccesfully = true;
            } else {
                executedSuccesfully = false;
            }
        } catch (Throwable e) {
            executedSuccesfully = false;
        }
        if (process != null) process.destroy();
        return executedSuccesfully;
    }

    public void enableDeepLinkingIntentFilter() {
        //To enable ACTION_VIEW intent filter.
    }

    public void setShakeFeedbackEnabled(boolean isEnabled) {
        //To set the preference changer for shake to feedback from framework.
    }

    /**
     * WorkManager.getInstance throws IllegalStateException when WorkManager has not been
     * initialized. In that case it is initialized here with a default configuration.
     */
    private void initializeWorkManagerIfNotInitialized() {
        try {
            WorkManager.getInstance(this);
        } catch (IllegalStateException e) {
            initializeWorkManager();
        }
    }

    private void initializeWorkManager() {
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException e) {
            Log.e("ZCreatorApplication", e.getMessage());
        }
    }
    /**
     * Without dark-mode support the app is always light. With support, preference 1 forces dark, 2
     * forces light, and any other value leaves the default night mode as it is.
     */
    private void applyDarkModePreference() {
        if (!MobileUtilNew.INSTANCE.isDarkModeSupported()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            int mode = MobileUtilNew.INSTANCE.getDarkModePreference(this);
            if (mode == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (mode == 2) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    /**
     * The provider uses this application's store, so each call returns the same
     * NotificationCountViewModel instance for the life of the process.
     */
    public NotificationCountViewModel getNotificationCountViewModel() {
        ViewModelProvider provider = new ViewModelProvider(this);
        return provider.get(NotificationCountViewModel.class);
    }

    /**
     * Used by new ViewModelProvider(this); the Android factory can build AndroidViewModel
     * subclasses that take the Application.
     */
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return ViewModelProvider.AndroidViewModelFactory.getInstance(this);
    }
}
