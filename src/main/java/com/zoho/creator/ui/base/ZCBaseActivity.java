/*
 * Base activity that keeps locale, layout direction, dark theme and font scale in step with the
 * device, and switches an offline mode when network state changes. When offline mode flips it
 * redraws a custom toolbar, then tells the subclass and each ZCFragment in the fragment manager.
 * It stashes and restores the global current application, component, form, report and HTML view
 * around flows that replace them. It routes activity and permission results to location, storage
 * and permission callbacks, and lets registered views claim taps that land outside them. onCreate
 * reads network and theme state, onResume re-applies offline mode and shake listening, and onPause
 * and onDestroy release them.
 */
package com.zoho.creator.ui.base;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCSection;
import com.zoho.creator.framework.model.ZCTheme;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.framework.model.components.form.ZCForm;
import com.zoho.creator.framework.model.components.page.ZCHtmlView;
import com.zoho.creator.framework.model.components.report.ZCReport;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback;
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper;
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper;
import com.zoho.creator.ui.base.interfaces.UIProjectHelper;
import com.zoho.creator.ui.base.storage.StorageManager;
import com.zoho.creator.ui.base.theme.ZCThemeSupportActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ZCBaseActivity extends ZCThemeSupportActivity {

    /**
     * Static, so all instances share it: the network state from the last activity created, or from
     * the last toggle call, is what the next onResume re-applies.
     */
    private static boolean isNetworkAvailableInLoadedActivityOnCreate = true;

    private ZCApplication zcApp = null;
    private ZCComponent zcComp = null;
    private ZCForm zcForm = null;
    private ZCReport zcReport = null;
    private ZCHtmlView zcHtmlView = null;
    private Toolbar activityToolbar = null;

    /**
     * Offline mode is derived from the first two flags: forced offline, or no network. The third
     * flag gates the automatic re-apply in onResume and on network change.
     */
    private boolean isForceOfflineMode = false;
    private boolean isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode = true;
    private boolean isActivityCanChangeToOfflineMode = true;

    private MCLocation mcLocation = null;

    /**
     * Chooses the branch taken for GPS and mock-location results: true calls back the webview
     * flow, false shows an alert when GPS is refused.
     */
    private boolean isForWebview = true;

    /**
     * Created lazily by registerShakeFeedbackListener and kept for the activity's life; a null
     * manager means shake feedback was never set up.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;
    private boolean isFeedbackForm = false;
    /**
     * The context passed to attachBaseContext, before any language wrapping.
     */
    private Context primaryBaseContext;
    private boolean isNotificationFlow = false;

    /**
     * Created on first add; each listener is notified once in onDestroy, then the list is cleared.
     */
    public List<ActivityLifecycleListener> mActivityLifecycleListeners;
    /**
     * Font scale last applied to this activity, read from system settings in onCreate with 1 as
     * the default; checkForFontScaleChanges compares the device value against it.
     */
    private float activityFontscale = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentResolver cr = this.getContentResolver();
        activityFontscale = Settings.System.getFloat(cr,Settings.System.FONT_SCALE, 1);
        ZCBaseUtil.setLayoutDirectionInContext(this);
        isRTLEnabled = ZCBaseUtil.isRTL(this);
        // Holds whether dark theme was applied before this activity read its configuration; it is
        // compared after the update below to detect a switch between day and night.
        boolean isCurrentThemeSameAsPreviousTheme = ZCTheme.INSTANCE.isDarkThemeApplied();
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            ZCTheme.INSTANCE.setApplyDarkTheme(true);
        } else {
            ZCTheme.INSTANCE.setApplyDarkTheme(false);
        }
        // When the night-mode flag flipped, the theme's layout type is set to 1.
        if(isCurrentThemeSameAsPreviousTheme != ZCTheme.INSTANCE.getApplyDarkTheme()) {
            ZCTheme.INSTANCE.setLayoutType(1);
        }
        // isInMultiWindowMode exists only from Android 7.0, so older devices skip this first
        // report; later changes arrive through onMultiWindowModeChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ZCBaseDelegate.getHelper(UIProjectHelper.class).onMultiWindowModeChanged(isInMultiWindowMode());
        }
        Intent currentActivityIntent = getIntent();
        // Written to the shared static so that onResume's offline toggle starts from the network
        // state at creation.
        isNetworkAvailableInLoadedActivityOnCreate = ZCBaseUtil.isNetworkAvailable(this);
        isFeedbackForm = currentActivityIntent.getBooleanExtra("IS_FEEDBACK_FORM", false);
        boolean isComponentOpenedFromOpenUrl = currentActivityIntent.getBooleanExtra("isComponentOpenedFromOpenUrl", false);
        if(isComponentOpenedFromOpenUrl) {
            ZOHOCreator.INSTANCE.getCurrentComponent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The floating button is hidden while paused and shown again in onResume.
        ZCBaseDelegate.getHelper(ReportModuleUIHelper.class).showHideFloatingButton(false);
        ZCBaseUtil.setActivity(this);
        ZCBaseDelegate.activityPaused();
        if (mcLocation != null) {
            mcLocation.onActivityPause();
        }
        // Stops accelerometer updates while the activity is not in the foreground; onResume
        // registers them again.
        unRegisterShakeFeedbackListener();
    }

    public void unRegisterShakeFeedbackListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mShakeDetector);
        }
    }

    public void registerShakeFeedbackListener() {
        // The detector is built only once; later calls skip construction and only register again.
        // If shake feedback is disabled on the first call, nothing is created and mSensorManager
        // stays null, so the register step below is skipped.
        if(mShakeDetector == null && ZCBaseDelegate.getHelper(UIProjectHelper.class).isShakeFeedbackEnabled()) {
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mShakeDetector = new ShakeDetector();
            mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

                @Override
                public void onShake(int count) {
                    // Passes the feedback-form flag that onCreate read from the launching intent.
                    ZCBaseDelegate.getHelper(UIProjectHelper.class).onShakeAction(ZCBaseActivity.this,isFeedbackForm);
                }
            });
        }

        if (mSensorManager != null) {
            mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        ZCBaseDelegate.getHelper(UIProjectHelper.class).onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZCBaseUtil.setActivity(this);
        ZCBaseDelegate.getHelper(ReportModuleUIHelper.class).showHideFloatingButton(true);
        ZCBaseDelegate.activityResumed();
        // Re-applies offline state from the shared network flag; the toolbar must be a
        // CustomSupportToolbar set through setSupportActionBar.
        if (activityToolbar != null && activityToolbar instanceof CustomSupportToolbar && isActivityCanChangeToOfflineMode) {
            toggleOfflineAndOnlineModeOnNetworkChange(isNetworkAvailableInLoadedActivityOnCreate);
        }
        checkForFontScaleChanges();
        if(mcLocation != null) {
            mcLocation.onActivityResume();
        }
        // The intent can opt a screen out even when shake feedback is enabled globally.
        boolean isShakeFeedbackDisabledFromIntent = getIntent().getBooleanExtra("IS_SHAKE_FEEDBACK_DISABLED", false);
        boolean isShakeFeedbackEnabled = ZCBaseDelegate.getHelper(UIProjectHelper.class).isShakeFeedbackEnabled();
        if(!isShakeFeedbackDisabledFromIntent && isShakeFeedbackEnabled) {
            registerShakeFeedbackListener();
        }
    }

    /**
     * Pushes the objects captured by setActivityZCObjects back into the global singleton, then
     * clears the stored application, component, form and report fields.
     */
    public void setCurrentZCObjects() {
        ZOHOCreator.INSTANCE.setCurrentApplication(zcApp);
        ZOHOCreator.INSTANCE.setCurrentComponent(zcComp);
        ZOHOCreator.INSTANCE.setCurrentForm(zcForm);
        ZOHOCreator.INSTANCE.setCurrentView(zcReport);
        ZOHOCreator.INSTANCE.setCurrentHtmlView(zcHtmlView);

        zcApp = null;
        zcComp = null;
        zcForm = null;
        zcReport = null;
    }

    /**
     * Snapshots the global current objects into this activity; setCurrentZCObjects or a result
     * with request code 333 puts them back.
     */
    public void setActivityZCObjects() {
        zcApp = ZOHOCreator.INSTANCE.getCurrentApplication();
        zcComp = ZOHOCreator.INSTANCE.getCurrentComponent();
        zcForm = ZOHOCreator.INSTANCE.getCurrentForm();
        zcReport = ZOHOCreator.INSTANCE.getCurrentView();
        zcHtmlView = ZOHOCreator.INSTANCE.getCurrentHtmlView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Storage results are offered first, together with any saved input state; when
        // StorageManager consumes the result, no other branch runs.
        if (StorageManager.INSTANCE.handleActionResult(this, requestCode, resultCode, data, savedInputStateForResult)) {
            return;
        }

        // Restores the snapshot taken by setActivityZCObjects, but only when one was taken, which
        // a non-null application shows.
        if (requestCode == 333) {
            if (zcApp != null) {
                ZOHOCreator.INSTANCE.setCurrentApplication(zcApp);
                ZOHOCreator.INSTANCE.setCurrentComponent(zcComp);
                ZOHOCreator.INSTANCE.setCurrentForm(zcForm);
                ZOHOCreator.INSTANCE.setCurrentView(zcReport);
                ZOHOCreator.INSTANCE.setCurrentHtmlView(zcHtmlView);

                zcApp = null;
                zcComp = null;
                zcForm = null;
                zcReport = null;
            }
        } else if (requestCode == MCLocation.ENABLE_GPS_REQUEST_CODE) {
            // The location helper sees the result first; with no helper, the result is ignored.
            if (mcLocation != null) {
                mcLocation.onActivityResult(requestCode, resultCode);
                // On success, only the webview flow is called back. A refusal shows an alert
                // outside the webview, and inside it releases the location helper unless
                // listeners are still registered.
                if (resultCode == RESULT_OK) {
                    if (isForWebview) {
                        LoadWebViewActivity.callback();
                    }
                } else {
                    if (!isForWebview) {
                        ZCBaseUtil.showAlertDialog(ZCBaseActivity.this, getResources().getString(R.string.form_submit_message_enableGPStosubmittheform), "");
                    } else {
                        destroyMCLocation(false);
                    }
                }
            }
        } else if (requestCode == MCLocation.LAUNCH_MOCK_LOCATION_SETTINGS_REQUEST_CODE) {
            // After the mock-location settings screen, only the webview flow reacts. It is called
            // back if the GPS provider is now on; otherwise the location helper is released unless
            // listeners remain.
            if (mcLocation != null) {
                mcLocation.onActivityResult(requestCode, resultCode);
                if (isForWebview) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (isGPSEnabled) {
                        LoadWebViewActivity.callback();
                    } else {
                        destroyMCLocation(false);
                    }
                }
            }
        } else if (requestCode == 9341) {
            // The settings screen returns no grant result, so the permission is checked again for
            // the stored appPermissionCode. The callback and code are cleared afterwards, so each
            // request is answered once.
            if (appPermissionRequestCallback != null) {
                boolean isAppPermissionGranted = AppPermissionsUtil.checkAppPermission(ZCBaseActivity.this, null, appPermissionCode, -1, false);
                if (isAppPermissionGranted) {
                    appPermissionRequestCallback.onPermissionGranted();
                } else {
                    appPermissionRequestCallback.onPermissionRequestDenied();
                }
                setAppPermissionRequestCallback(null, -1);
            }
        } else if(requestCode == 22) {
            // Request code 22 closes this activity when the launched screen returns, whatever its
            // result.
            finish();
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void cancelCurrentTask() {
    }

    /**
     * Stores the new network state in the shared static first, so it is kept even when this
     * activity cannot toggle, then applies it with the current forced-offline flag.
     */
    public void toggleOfflineAndOnlineModeOnNetworkChange(boolean isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode) {
        isNetworkAvailableInLoadedActivityOnCreate = isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode;
        if (activityToolbar != null && activityToolbar instanceof CustomSupportToolbar  && isActivityCanChangeToOfflineMode) {
            CustomSupportToolbar customSupportToolbar = (CustomSupportToolbar) activityToolbar;
            toggleOfflineAndOnlineMode(isForceOfflineMode, isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode);
        }
    }

    /**
     * Keeps the toolbar so that offline toggling can redraw it; the redraw and the onResume
     * re-apply act only when it is a CustomSupportToolbar.
     */
    public void setSupportActionBar(Toolbar actionBarToolbar) {
        this.activityToolbar = actionBarToolbar;
        super.setSupportActionBar(actionBarToolbar);
    }

    /**
     * Does nothing unless either flag differs from the stored one. The toolbar is redrawn only
     * when the derived offline value flips, but the subclass hook and the fragments are told on
     * every accepted change. Example: stored (forced false, network true) means online. Calling
     * (false, false) stores it, offline goes from false to true, the toolbar is redrawn and
     * listeners get (true, false). Calling (true, false) next stores the new forced flag; offline
     * stays true, so there is no redraw, yet listeners get (true, false) again.
     */
    public void toggleOfflineAndOnlineMode(boolean isForceOfflineMode, boolean isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode) {
        // Read before the fields are overwritten, so the comparison below sees the old state.
        boolean oldIsOfflineModeValue = isOfflineMode();
        boolean currentIsOfflineModeValue = isForceOfflineMode || !isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode;
        if (isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode != this.isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode || isForceOfflineMode != this.isForceOfflineMode) {
            this.isForceOfflineMode = isForceOfflineMode;
            this.isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode = isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode;
            if (oldIsOfflineModeValue != currentIsOfflineModeValue) {
                if (activityToolbar != null && activityToolbar instanceof CustomSupportToolbar) {
                    CustomSupportToolbar customSupportToolbar = (CustomSupportToolbar)activityToolbar;
                    // The redraw keeps the toolbar's bottom-line and shadow settings.
                    boolean setLineInBottom = customSupportToolbar.getIsLineDrawnAtBottom();
                    boolean isHideShadowIfAvailable = customSupportToolbar.getIsHideShadowIfAvailable();
                    ZCBaseUtil.changeToolbarDrawable(this, this.activityToolbar, setLineInBottom, isHideShadowIfAvailable);
                }
            }
            onToggleOfflineAndOnlineMode(currentIsOfflineModeValue, isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode);

            // Only ZCFragment instances are told; other fragments are skipped.
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (int fragmentCount = 0; fragmentCount < fragmentList.size(); fragmentCount++) {
                Fragment currentFragment = fragmentList.get(fragmentCount);
                if (currentFragment instanceof ZCFragment) {
                    ((ZCFragment) currentFragment).onToggleOfflineAndOnlineMode(currentIsOfflineModeValue, isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode);
                }
            }
        }
    }

    /**
     * Hook for subclasses, called after any toolbar redraw and before fragments are told.
     */
    protected void onToggleOfflineAndOnlineMode(boolean currentIsOfflineModeValue, boolean isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode) {

    }

    /**
     * For example, forced false with no network gives true; forced true gives true whatever the
     * network state.
     */
    public boolean isOfflineMode() {
        return (isForceOfflineMode || !isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode);
    }

    /**
     * Sets both flags without redrawing or notifying; a later toggle with the same values then
     * sees no change and does nothing.
     */
    public void setIsOfflineMode(boolean isForceOfflineMode, boolean isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode) {
        this.isForceOfflineMode = isForceOfflineMode;
        this.isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode = isNetworkAvailableWhenSwitchingBtwOfflineAndOnlineMode;
    }

    public void setIsActivityCanChangeToOfflineMode(boolean isActivityCanChangeToOfflineMode) {
        this.isActivityCanChangeToOfflineMode = isActivityCanChangeToOfflineMode;
    }

    public boolean isActivityCanChangeToOfflineMode() {
        return isActivityCanChangeToOfflineMode;
    }

    /**
     * Created once and reused until destroyMCLocation releases it.
     */
    public MCLocation initializeMCLocation() {
        if (mcLocation == null) {
            mcLocation = MCLocation.initializeMCLocation(this);
        }
        return mcLocation;
    }

    protected MCLocation getMCLocation() {
        return mcLocation;
    }

    /**
     * Without forceDestroy, the helper is kept while any of its location listeners is still
     * registered. Releasing it disconnects updates, and the next initializeMCLocation builds a new
     * one.
     */
    public void destroyMCLocation(boolean forceDestroy) {
        if (mcLocation != null && (forceDestroy || !mcLocation.isAnyLocationListenerRegistered())) {
            mcLocation.disconnectLocationUpdates();
            mcLocation = null;
        }
    }

    protected void setForWebview(boolean isForWebview) {
        this.isForWebview = isForWebview;
    }

    /**
     * Lifecycle listeners are told before super.onDestroy, and the list is cleared so they are not
     * held past this activity.
     */
    protected void onDestroy() {
        if(mActivityLifecycleListeners != null) {
            for(ActivityLifecycleListener listener : mActivityLifecycleListeners) {
                listener.onDestroy();
            }
            mActivityLifecycleListeners.clear();
        }
        super.onDestroy();
        // Forced, so updates stop even if listeners are still registered.
        destroyMCLocation(true);
        // Cleared only when the global still points at this activity, so a newer activity that
        // already registered itself is not wiped.
        if (ZCBaseUtil.getActivity() == this) {
            ZCBaseUtil.setActivity(null);
        }
        // In the notification flow, the stashed objects are pushed back to the singleton when the
        // application helper reports that the current application was set from a notification;
        // onBackPressed runs the same check.
        if(isNotificationFlow) {
            if (ZCBaseDelegate.getHelper(ApplicationUIHelper.class).isSetCurrentApplicationFromNotification(this)) {
                setCurrentZCObjects();
                isNotificationFlow = false;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Kept unwrapped for getPrimaryBaseContext.
        primaryBaseContext = base;
        // Above Android 7.1, the context is wrapped with the app's chosen language when one is
        // set; a null or empty language keeps the base context as it is.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
            String currentLanguage = ZCBaseDelegate.getCurrentLanguage();
            if ( currentLanguage != null && !currentLanguage.isEmpty()) {
                super.attachBaseContext( ZCContextWrapper.wrap( base, ZCBaseDelegate.getCurrentLanguage() ) );
            } else{
                super.attachBaseContext( base );
            }
        } else{
            super.attachBaseContext( base );
        }
    }

    public Context getPrimaryBaseContext() {
        return primaryBaseContext;
    }

    public boolean isNotificationFlow() {
        return isNotificationFlow;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isPermissionGranted = grantResults.length > 0;

        // If the request included the external-storage write permission, old file directories are
        // cleaned up, whatever the grant outcome.
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                StorageUtil.deleteOldFileDirectories(this);
                break;
            }
        }

        // Every result must be granted. An empty grantResults array, which happens when the
        // request is cancelled, counts as denied.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = false;
                break;
            }
        }

        // Only request code 211 is routed to the stored callback, which is then cleared; other
        // codes do nothing here.
        switch (requestCode) {
            case 211: {
                if (appPermissionRequestCallback != null) {
                    if (isPermissionGranted) {
                        appPermissionRequestCallback.onPermissionGranted();
                    } else {
                        appPermissionRequestCallback.onPermissionRequestDenied();
                    }
                    appPermissionRequestCallback = null;
                }
            }
            break;
        }
    }

    /**
     * True after the first storeOldZCObjects; resetOldZCObjects does nothing before that.
     */
    private boolean isOldZCObjectsSet = false;

    private ZCApplication oldzcApp = null;
    private ZCComponent oldzcComp = null;
    private ZCForm oldzcForm = null;
    private ZCReport oldzcReport = null;
    private ZCHtmlView oldzcHtmlView = null;
    private List<ZCSection> oldSectionList = null;

    /**
     * Unlike setActivityZCObjects, this snapshot also includes the section list.
     */
    public void storeOldZCObjects() {
        isOldZCObjectsSet = true;
        oldzcApp = ZOHOCreator.INSTANCE.getCurrentApplication();
        oldzcComp = ZOHOCreator.INSTANCE.getCurrentComponent();
        oldzcForm = ZOHOCreator.INSTANCE.getCurrentForm();
        oldzcReport = ZOHOCreator.INSTANCE.getCurrentView();
        oldzcHtmlView = ZOHOCreator.INSTANCE.getCurrentHtmlView();
        oldSectionList = ZOHOCreator.INSTANCE.getCurrentSectionList();
    }

    /**
     * Restores the whole snapshot, section list included, then drops the stored references.
     */
    public void resetOldZCObjects() {
        if (isOldZCObjectsSet) {
            ZOHOCreator.INSTANCE.setCurrentApplication(oldzcApp);
            ZOHOCreator.INSTANCE.setCurrentComponent(oldzcComp);
            ZOHOCreator.INSTANCE.setCurrentForm(oldzcForm);
            ZOHOCreator.INSTANCE.setCurrentView(oldzcReport);
            ZOHOCreator.INSTANCE.setCurrentHtmlView(oldzcHtmlView);
            ZOHOCreator.INSTANCE.setCurrentSectionList(oldSectionList);

            oldzcApp = null;
            oldzcComp = null;
            oldzcForm = null;
            oldzcReport = null;
            oldzcHtmlView = null;
            oldSectionList = null;
        }
    }

    /**
     * The components match only when the current one's app owner, app link name and component link
     * name are non-null and equal to the other's, and the parameters match too. Example: the same
     * owner and names, but query strings "a=1" and "a=2", give false.
     */
    public static boolean isSameComponentOpenedFromOpenUrl(ZCComponent currentOpenedComponent, ZCComponent componentOpenedFromOpenUrl) {
        boolean isSameComponentOpenedFromOpenUrl = false;
        if (currentOpenedComponent != null && componentOpenedFromOpenUrl != null) {
            if (currentOpenedComponent.getAppOwner() != null && currentOpenedComponent.getAppOwner().equals(componentOpenedFromOpenUrl.getAppOwner())) {
                if (currentOpenedComponent.getAppLinkName() != null && currentOpenedComponent.getAppLinkName().equals(componentOpenedFromOpenUrl.getAppLinkName())) {
                    if (currentOpenedComponent.getComponentLinkName() != null && currentOpenedComponent.getComponentLinkName().equals(componentOpenedFromOpenUrl.getComponentLinkName())) {
                        if (isParamsAreEquals(currentOpenedComponent, componentOpenedFromOpenUrl)) {
                            isSameComponentOpenedFromOpenUrl = true;
                        }
                    }

                }
            }
        }
        return isSameComponentOpenedFromOpenUrl;
    }

    /**
     * Query strings match when both are null or empty, or when they hold equal text; for forms,
     * the next URLs must also be equal. Example: null and "" count as equal because both are
     * empty.
     */
    private static boolean isParamsAreEquals(ZCComponent currentOpenedComponent, ZCComponent componentOpenedFromOpenUrl) {
        return (currentOpenedComponent != null
                && (TextUtils.isEmpty(currentOpenedComponent.getQueryString()) && TextUtils.isEmpty(componentOpenedFromOpenUrl.getQueryString())
                || (currentOpenedComponent.getQueryString() != null) && currentOpenedComponent.getQueryString().equals(componentOpenedFromOpenUrl.getQueryString())))
                && (!ZCComponentType.FORM.equals(currentOpenedComponent.getType()) || currentOpenedComponent.getFormZCNextUrl().equals(componentOpenedFromOpenUrl.getFormZCNextUrl()));
    }

    /**
     * Lets callers record that the GPS prompt was shown; this class only stores the flag.
     */
    private boolean isGPSEnableDialogShownToUser = false;

    public void setGPSEnableDialogShownToUser(boolean isGPSEnableDialogShownToUser) {
        this.isGPSEnableDialogShownToUser = isGPSEnableDialogShownToUser;
    }

    public boolean isGPSEnableDialogShownToUser() {
        return isGPSEnableDialogShownToUser;
    }

    /**
     * Null listeners are ignored; the same listener can be added twice and is then told twice.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        if(listener != null) {
            if(mActivityLifecycleListeners == null) {
                mActivityLifecycleListeners = new ArrayList<>();
            }
            mActivityLifecycleListeners.add(listener);
        }
    }

    /**
     * Removes one occurrence, and does nothing if no listener was ever added.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
        if(mActivityLifecycleListeners != null) {
            mActivityLifecycleListeners.remove(listener);
        }
    }

    /**
     * Marker type for input state passed to StorageManager along with activity results.
     */
    public static abstract class SavedInputStateForResult {

    }

    /**
     * Passed to StorageManager.handleActionResult with each activity result.
     */
    private SavedInputStateForResult savedInputStateForResult;

    /**
     * Each listener gets one onDestroy call when this activity is destroyed, and is then dropped.
     */
    public interface ActivityLifecycleListener {

        void onDestroy();

    }

    /**
     * The pending permission callback and its permission code; request code 211 in
     * onRequestPermissionsResult or 9341 in onActivityResult answers it.
     */
    private AppPermissionRequestCallback appPermissionRequestCallback;
    private int appPermissionCode;

    public void setAppPermissionRequestCallback(AppPermissionRequestCallback appPermissionRequestCallback, int appPermissionCode) {
        this.appPermissionRequestCallback = appPermissionRequestCallback;
        this.appPermissionCode = appPermissionCode;
    }

    public AppPermissionRequestCallback getAppPermissionRequestCallback() {
        return appPermissionRequestCallback;
    }

    public int getAppPermissionCode() {
        return appPermissionCode;
    }

    /**
     * Set in onCreate from ZCBaseUtil.isRTL and reused on every configuration change.
     */
    private boolean isRTLEnabled = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applied before super so the framework sees the forced direction: an Arabic locale gives
        // right-to-left, and null gives left-to-right.
        if(isRTLEnabled) {
            newConfig.setLayoutDirection(new Locale("ar"));
        } else {
            newConfig.setLayoutDirection(null);
        }
        ZCBaseUtil.setLayoutDirectionInContext(getApplicationContext(),isRTLEnabled);
        super.onConfigurationChanged(newConfig);
        // A configuration change can also carry a new font scale.
        checkForFontScaleChanges();
    }

    /**
     * Acts only when the device scale differs from the stored one. Example: stored 1.0 and device
     * 1.3 set the resource configuration to 1.3 if it is not already, then call
     * onActivityFontScaleChange(1.3, 1.0) and store 1.3. The next call sees no difference and does
     * nothing.
     */
    private void checkForFontScaleChanges() {
        float fontScale = ZCBaseUtilKt.INSTANCE.getDeviceFontScale();
        if(fontScale != activityFontscale) {
            Configuration configuration = getResources().getConfiguration();
            if(configuration.fontScale != fontScale) {
                configuration.fontScale = fontScale;
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
            }
            onActivityFontScaleChange(fontScale, activityFontscale);
            activityFontscale = fontScale;
        }
    }

    /**
     * Rescales text across the window's whole view tree from the old scale to the new; subclasses
     * can override this.
     */
    public void onActivityFontScaleChange(float newFontScale, float oldFontScale) {
        View decorView = getWindow().getDecorView();
        ZCBaseUtil.updateFontSize(decorView, newFontScale,oldFontScale);
    }

    /**
     * Views that want to know about taps outside them; the list is checked on each ACTION_DOWN.
     */
    private List<OutsideTouchTarget> outsideTouchTargets;

    public void addOutsideTouchTarget(OutsideTouchTarget outsideTouchTarget) {
        if(outsideTouchTargets == null) {
            outsideTouchTargets = new ArrayList<>(1);
        }
        outsideTouchTargets.add(outsideTouchTarget);
    }

    /**
     * Reused across events to avoid allocating a Rect per touch.
     */
    private Rect rect;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any new touch first dismisses a shown crouton.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            ZCBaseUtil.hideCrouton();
        }
        if(outsideTouchTargets != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean isOutsideTouched = false;
            // Every target is checked, not just the first, so each one can react to the same tap.
            for(OutsideTouchTarget outsideTouchTarget : outsideTouchTargets) {
                if(outsideTouchTarget.getTargetView() != null && outsideTouchTarget.interceptTouchEvent(event)) {
                    if(rect == null) {
                        rect = new Rect();
                    }
                    // Screen coordinates of the visible part, compared with the raw screen
                    // coordinates of the touch.
                    outsideTouchTarget.getTargetView().getGlobalVisibleRect(rect);
                    if(!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        if(outsideTouchTarget.onOutsideTouchDetected()) {
                            isOutsideTouched = true;
                        }
                    }
                }
            }
            // A target returning true consumes the down event, so no view receives it.
            if(isOutsideTouched) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public Toolbar getActivityToolbar() {
        return activityToolbar;
    }

    @Override
    public void onBackPressed() {
        // The notification-flow restore runs after the default back handling.
        super.onBackPressed();
        if(isNotificationFlow) {
            if(ZCBaseDelegate.getHelper(ApplicationUIHelper.class).isSetCurrentApplicationFromNotification(this)) {
                setCurrentZCObjects();
                isNotificationFlow = false;
            }
        }
    }

    /**
     * Stored for callers; it is -1 until set.
     */
    private int currentCustomDialogPermissionRequestCode = -1;

    public void setCurrentCustomDialogPermissionRequestCode(int currentCustomDialogPermissionRequestCode) {
        this.currentCustomDialogPermissionRequestCode = currentCustomDialogPermissionRequestCode;
    }

    public int getCurrentCustomDialogPermissionRequestCode() {
        return currentCustomDialogPermissionRequestCode;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
