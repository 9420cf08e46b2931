/*
 * Declares, beyond ModuleHelper, app-wide services the UI modules call back into: error handling
 * and reporting, sign-out and login restart, access to the application dashboard's toolbar, bottom
 * bar, snackbar location and layout, feedback details, and several feature switches. Error calls
 * come in two shapes, one for a ZCTaskInvoker and one taking a Context for Kotlin coroutine
 * callers.
 */
package com.zoho.creator.ui.base.interfaces;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.interfaces.TaskStatusCallback;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.ui.base.ZCTaskInvoker;

public interface UIProjectHelper extends ModuleHelper {

    void onErrorOccurred(ZCTaskInvoker callback, ZCException zcException);

    void onErrorOccurredForKotlinCoroutine(Context context, ZCException zcException);

    void reportError(ZCTaskInvoker callback, ZCException zcException);

    void reportErrorForKotlinCoroutine(Context context, ZCException zcException);

    /**
     * Extends the two-argument reportError with a TaskStatusCallback; the Context overload below
     * has the same shape.
     */
    void reportError(ZCTaskInvoker callback, ZCException zcException, TaskStatusCallback taskStatusCallback);

    void reportErrorForKotlinCoroutine(Context context, ZCException zcException, TaskStatusCallback taskStatusCallback);

    void signOut(Context context, boolean isCancelLogout);

    boolean isApplicationDashBoardActivity(Activity activity);

    int getLayoutTypeFromApplicationdashBoard(Activity activity);

    int getLeftMarginForToolbarTitle(AppCompatActivity appCompatActivity);

    Toolbar getApplicationDashBoardToolBar(Activity activity);

    void makeBottomBarVisibileForApplicationDashBoard(Activity activity);

    void showOrHideBottomBarForApplicationDashBoard(Activity activity, int visibility);

    void setOfflineEntriesLayoutOfApplicationDashBoardActivity(Activity activity);

    void setUserObject(String key, Object value);

    CoordinatorLayout getsnackbarlocationFromApplicationDashBoard(Activity activity);

    int getIconResourceForFileDownloadNotification();

    /**
     * Three arguments plus feedbackType shape the returned String; how each one changes it is left
     * to implementers.
     */
    String getAppDetailsForFeedbackForm(Activity activity, boolean includeAppDetails, boolean hideOnly, String feedbackType);

    void startLoginScreenForPortalAndFinishActivity(AppCompatActivity appCompatActivity, String accountsServer);

    Class getBulkEditActivityClass();

    ZiaSearchHelper getZiaSearchHelper();

    /**
     * This method, isWorkApp, isShakeFeedbackEnabled and isSkipErrorReporting take no arguments,
     * so implementers must answer them from their own state.
     */
    boolean isStratusAPISupportedForAR();

    /**
     * Returns a boolean about the link-name error; what true means is set by implementers.
     */
    boolean setAndExecuteLinkNameError(ZCTaskInvoker callback, String linkNameError);

    boolean isWorkApp();

    boolean isShakeFeedbackEnabled();

    void onShakeAction(AppCompatActivity appCompatActivity, boolean isSignedIn);

    void setUpFragmentForComponentForApplicationDashBoard(Activity activity, ZCComponent zcComponent, boolean isAnimate);

    boolean isSkipErrorReporting();

    void onMultiWindowModeChanged(boolean isTrue);

}
