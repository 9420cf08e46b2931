/*
 * Supplies the app-specific answers behind the ApplicationUIHelper interface: which activity
 * classes open the app dashboard, the creator dashboard and the approval lists, which screens use
 * default progress bar colours or ignore font scale, and how a component is queued for offline
 * download. Offline saving hands the application and component to OfflineComponentSyncingService
 * through intent extras. Progress callbacks are registered and removed through the shared
 * OfflineComponentSyncingServiceApplicationBindingHelper singleton, so callers should pair each
 * register with an unregister. The class keeps no state of its own.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.OfflineServiceClientCallback;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper;
import com.zoho.creator.ui.base.interfaces.SignOutCallbackForModule;

public class ApplicationUIHelperImpl implements ApplicationUIHelper {
    @Override
    public Intent getIntent(Activity activity, ZCApplication application) {
        return new Intent(activity, ApplicationDashboardActivityKt.class);
    }

    @Override
    public Class getIntentClass(ZCComponentType componentType) {
        // Only the two approval types map to a screen here; any other type yields null, so callers
        // must handle a null class.
        if (componentType.equals(ZCComponentType.APPROVALS_COMPLETED)
                || componentType.equals(ZCComponentType.APPROVALS_PENDING)) {
            return ApprovalTasksActivity.class;
        }
        return null;
    }

    @Override
    public Class getAppDashboardClass() {
        return ApplicationDashboardActivityKt.class;
    }

    @Override
    public Class getCreatorDashboardClass() {
        return ZohoCreatorDashBoardActivity.class;
    }

    @Override
    public boolean isDefaultColorForProgressbar(Context activity) {
        // Because && binds tighter than ||, the portal ID check applies only to
        // DashboardOptionsActivity. For example, a ZohoCreatorDashBoardActivity gives true
        // whatever the portal ID, while a DashboardOptionsActivity gives true only when the portal
        // ID is 0. A code-signed app always gets false.
        return !ZCreatorApplication.isCodeSignedApp && (activity instanceof SplashScreen
                || activity instanceof ZohoCreatorDashBoardActivity || activity instanceof DashboardOptionsActivity
                && ZOHOCreator.getPortalID() == 0 || activity instanceof SplashScreenForOnPremise);
    }

    @Override
    public boolean shouldIgnoreFontScaleForAppConfigDifferentFromSystemConfig(Context activity) {
        // Compares exact classes, so subclasses of these two activities don't match.
        return activity.getClass() == SplashScreen.class
                || activity.getClass() == ZohoCreatorDashBoardActivity.class;
    }

    @Override
    public boolean isSetCurrentApplicationFromNotification(Activity activity) {
        return !ZCBaseUtil.isIndividualMobileCreatorApp(activity) && !ZCBaseUtil.isCustomerPortalApp(activity);
    }

    @Override
    public void saveComponentOfflineInNewOfflineFlow(Context context, ZCApplication application, ZCComponent componentToDownload) {
        ZCComponent component = componentToDownload;
        // A subclass instance is replaced by a plain ZCComponent built from its type, name and
        // link name, with -1 as the last argument, so the extra always carries the base class.
        if (component.getClass() != ZCComponent.class) {
            component = new ZCComponent(application, componentToDownload.getType(), componentToDownload.getComponentName(), componentToDownload.getComponentLinkName(), -1);
        }
        Intent intent = new Intent(context, OfflineComponentSyncingService.class);
        intent.putExtra("ZC_APPLICATION", application);
        intent.putExtra("ZC_COMPONENT", component);
        // From Android O on, a service started from the background must use
        // startForegroundService, which obliges the service to call startForeground promptly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void registerOfflineServiceCallback(OfflineServiceClientCallback callback) {
        OfflineComponentSyncingServiceApplicationBindingHelper.INSTANCE.registerCallback(callback);
    }

    @Override
    public void unRegisterOfflineServiceCallback(OfflineServiceClientCallback callback) {
        OfflineComponentSyncingServiceApplicationBindingHelper.INSTANCE.unRegisterCallback(callback);
    }

    @Override
    public SignOutCallbackForModule getModuleSignOutHelper() {
        // No module sign-out helper is provided; callers receive null.
        return null;
    }
}
