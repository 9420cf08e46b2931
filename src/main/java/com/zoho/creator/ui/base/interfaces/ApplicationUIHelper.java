/*
 * Declares, beyond ModuleHelper, what an application-level module must provide: adding and
 * removing offline-service callbacks, an Intent to open a ZCApplication from an Activity,
 * dashboard and per-component-type screen classes, saving a component for offline use, and boolean
 * settings read from a Context or Activity.
 */
package com.zoho.creator.ui.base.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.ui.base.OfflineServiceClientCallback;

public interface ApplicationUIHelper extends ModuleHelper {

    void registerOfflineServiceCallback(OfflineServiceClientCallback offlineServiceClientCallback);

    void unRegisterOfflineServiceCallback(OfflineServiceClientCallback offlineServiceClientCallback);

    Intent getIntent(Activity activity, ZCApplication application);

    Class getAppDashboardClass();

    boolean isDefaultColorForProgressbar(Context context);

    void saveComponentOfflineInNewOfflineFlow(Context context, ZCApplication application, ZCComponent component);

    /**
     * Returns a raw Class, so nothing at compile time ties the result to an Activity type.
     */
    Class getIntentClass(ZCComponentType zcComponentType);

    Class getCreatorDashboardClass();

    boolean isSetCurrentApplicationFromNotification(Activity activity);

    boolean shouldIgnoreFontScaleForAppConfigDifferentFromSystemConfig(Context context);
}
