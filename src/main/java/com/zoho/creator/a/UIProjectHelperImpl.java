/*
 * Implements the UI module's UIProjectHelper callbacks for this app, mostly by forwarding to
 * MobileUtil, ZCBaseUtil and app classes. Both error handlers remove accessed-component records
 * for the current component on type-6 exceptions, and all reporting goes through
 * MobileUtil.reportError. Dashboard methods cast the activity to ApplicationDashboardActivityKt to
 * toggle its bottom bar, refresh its offline-entry view or load a component. Some of them first
 * check the activity type with isApplicationDashBoardActivity, while others cast directly and so
 * need that activity type.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zoho.bookings.a.R;
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt;
import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.interfaces.TaskStatusCallback;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCTaskInvoker;
import com.zoho.creator.ui.base.interfaces.SignOutCallbackForModule;
import com.zoho.creator.ui.base.interfaces.UIProjectHelper;
import com.zoho.creator.ui.base.interfaces.ZiaSearchHelper;

import org.jetbrains.annotations.NotNull;

public class UIProjectHelperImpl implements UIProjectHelper {

    @Override
    public void onErrorOccurred(ZCTaskInvoker taskInvoker, ZCException exception) {
        // Only exception type 6 triggers cleanup; the invoker's context must be an
        // AppCompatActivity, since it is cast directly.
        if (exception.getType() == 6) {
            if ((taskInvoker.getContext()) != null) {
                MobileUtil.deleteAccessedComponents(ZOHOCreator.INSTANCE.getCurrentComponent(), (AppCompatActivity) (taskInvoker.getContext()));
            }
        }
    }

    @Override
    public void onErrorOccurredForKotlinCoroutine(@NotNull Context context, @NotNull ZCException exception) {
        if (exception.getType() == 6) {
            // The instanceof test means a non-activity context, such as an application context,
            // skips the cleanup.
            if ((context instanceof AppCompatActivity)) {
                MobileUtil.deleteAccessedComponents(ZOHOCreator.INSTANCE.getCurrentComponent(), (AppCompatActivity) context);
            }
        }
    }

    @Override
    public void reportErrorForKotlinCoroutine(@NotNull final Context context, @NotNull final ZCException exception) {
        // Forwards with a null third argument and no status callback.
        MobileUtil.reportError(context, exception ,null, null);
    }

    @Override
    public void reportError(ZCTaskInvoker taskInvoker, ZCException zcException) {
        MobileUtil.reportError(taskInvoker, zcException, null);
    }

    @Override
    public void reportErrorForKotlinCoroutine(@NotNull Context context, @NotNull ZCException zcException, @NotNull TaskStatusCallback taskStatusCallback) {
        MobileUtil.reportError(context, zcException , null, taskStatusCallback);
    }

    @Override
    public void reportError(ZCTaskInvoker taskInvoker, ZCException zcException, TaskStatusCallback taskStatusCallback) {
        MobileUtil.reportError(taskInvoker, zcException, taskStatusCallback);
    }

    @Override
    public void setUserObject(@NotNull String usersId, @NotNull Object userObject) {
        ZCBaseUtil.setUserObject(usersId, userObject);
    }

    @Override
    public void signOut(@NotNull Context context, boolean showMsg) {
        // The showMsg argument is ignored and true is always passed, and the context must be an
        // Activity for the cast.
        MobileUtil.signOut((Activity) context, true);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        MobileUtil.checkAndStoreMultiWindowModeAccessInPref(isInMultiWindowMode);
    }

    @Override
    public boolean isShakeFeedbackEnabled() {
        // Both an available accelerometer and the shake-feedback setting are required.
        return ZCreatorApplication.delegate.isAccerlerometerAvailable() && MobileUtil.isShakeFeedbackEnabledInSettings(ZCBaseUtil.getApplicationContext());
    }

    @Override
    public void onShakeAction(@NotNull AppCompatActivity activity, boolean isDeviceShaked) {
        MobileUtil.doShakeAction(activity, isDeviceShaked);
    }

    @Override
    public int getLeftMarginForToolbarTitle(@NotNull  AppCompatActivity activity) {
        if(isApplicationDashBoardActivity(activity)) {
            if (ZCBaseUtil.isIndividualMobileCreatorApp(activity) || ZCBaseUtil.isCustomerPortalApp(activity)) {
                // 8 dp converted to pixels and truncated: at density 2.0 this gives 16, at 2.75 it
                // gives 22; every other case returns -1.
                return (int) (8 * activity.getResources().getDisplayMetrics().density);
            }
        }
        return -1;
    }

    @Override
    public void startLoginScreenForPortalAndFinishActivity(AppCompatActivity activity, String appId) {
        // Relaunches this app's launcher entry with the portal app id. The clear-task and new-task
        // flags start it in a fresh task, and the current activity is then finished.
        Intent startIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getApplicationContext().getPackageName());
        startIntent.putExtra("CUSTOMERPORTALMOBILEAPPID", appId);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(startIntent);
        activity.finish();
    }

    @Override
    public String getAppDetailsForFeedbackForm(Activity activity, boolean isPortal, boolean isOldWorkApp, String prefKeySuffix) {
        return MobileUtil.getAppDetailsForFeedbackForm(activity, isPortal, isOldWorkApp, prefKeySuffix);
    }

    @Override
    public Class getBulkEditActivityClass() {
        return BulkEditActivity.class;
    }

    @Override
    public boolean isApplicationDashBoardActivity(Activity activity) {
        // The guard used before the casts in the bottom-bar and offline-entry methods.
        return activity instanceof ApplicationDashboardActivityKt;
    }

    @Override
    public void makeBottomBarVisibileForApplicationDashBoard(Activity activity) {
        if(isApplicationDashBoardActivity(activity)) {
            ((ApplicationDashboardActivityKt) activity).showOrHideBottomBar(true);
        }
    }

    @Override
    public Toolbar getApplicationDashBoardToolBar(Activity activity) {
        return activity.findViewById(R.id.toolBarStartScreen);
    }


    @Override
    public void setOfflineEntriesLayoutOfApplicationDashBoardActivity(Activity activity) {
        if(isApplicationDashBoardActivity(activity)) {
            ((ApplicationDashboardActivityKt) activity).viewModel.updateOfflineEntry();
        }
    }

    @Override
    public void setUpFragmentForComponentForApplicationDashBoard(Activity activity, ZCComponent component, boolean isRestart) {
        ((ApplicationDashboardActivityKt) activity).loadComponent(component);
    }

    @Override
    public void showOrHideBottomBarForApplicationDashBoard(final Activity activity, int type) {
        if(isApplicationDashBoardActivity(activity)) {
            // Type 2 shows the bar after 300 ms, posted on a Handler bound to the calling thread's
            // looper; type 3 hides it at once, and other values do nothing.
            if (type == 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ApplicationDashboardActivityKt) activity).showOrHideBottomBar(true);
                    }
                }, 300L);
            } else if (type == 3) {
                ((ApplicationDashboardActivityKt) activity).showOrHideBottomBar(false);
            }
        }

    }

    @Override
    public int getLayoutTypeFromApplicationdashBoard(Activity activity) {
        // Needs an ApplicationDashboardActivityKt, since the cast is unchecked, and reads the
        // section-list layout type from its view model's app.
        return ((ApplicationDashboardActivityKt)activity).viewModel.getZcApp().getSectionListLayoutType();
    }

    @Override
    public CoordinatorLayout getsnackbarlocationFromApplicationDashBoard(Activity activity) {
        // findViewById returns null when the current layout has no snackbarlocation view.
        return (CoordinatorLayout) activity.findViewById(R.id.snackbarlocation);
    }

    @NotNull
    @Override
    public ZiaSearchHelper getZiaSearchHelper() {
        return ZiaSearchHelperImpl.getInstance();
    }

    @Override
    public boolean setAndExecuteLinkNameError(ZCTaskInvoker zc, String errorMsg) {
        // Returns false without using either argument.
        return false;
    }

    @Override
    public boolean isStratusAPISupportedForAR() {
        return false;
    }

    @Override
    public boolean isSkipErrorReporting() {
        return false;
    }

    @Override
    public boolean isWorkApp() {
        return MobileUtil.isWorkApp();
    }

    @NotNull
    @Override
    public SignOutCallbackForModule getModuleSignOutHelper() {
        return ApplicationModuleSignOutCallbackImpl.INSTANCE;
    }

    @Override
    public int getIconResourceForFileDownloadNotification() {
        return R.drawable.ic_creator_notification;
    }
}
