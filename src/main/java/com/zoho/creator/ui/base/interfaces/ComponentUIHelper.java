/*
 * Lets shared screens reach module-specific opening, refreshing and printing through one type,
 * with the sign-out step inherited from ModuleHelper.
 */
package com.zoho.creator.ui.base.interfaces;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.framework.model.components.ZCOpenUrl;
import com.zoho.creator.ui.base.ComponentPrintHelper;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCTaskInvoker;

import java.util.List;

/**
 * What every component module (forms, reports, pages) answers for its own screens. A method that
 * returns a boolean returns false for a screen or fragment of another module.
 */
public interface ComponentUIHelper extends ModuleHelper {

    /** The activity that opens a component of this type, or null for another module's type. */
    Class getIntentClass(ZCComponentType componentType);

    /**
     * Builds the intent that opens the given component of the application from the given activity.
     */
    Intent getIntent(Activity activity, ZCApplication application, ZCComponent component);

    /** Reloads the component shown in the activity's fragment after a script asked for it. */
    boolean handleScriptRefresh(AppCompatActivity activity, List<ZCOpenUrl> openUrlList);

    /**
     * Works like the two-argument form, but on the given component fragment instead of the one the
     * activity shows.
     */
    boolean handleScriptRefresh(AppCompatActivity activity, List<ZCOpenUrl> openUrlList, Fragment componentFragment);

    /**
     * Reloads the given component fragment; returns false when that fragment belongs to another
     * module.
     */
    boolean refreshComponent(AppCompatActivity activity, Fragment componentFragment);

    void handleUnableToOpenUrl(AppCompatActivity activity);

    /**
     * The print helper for the given component fragment shown in zcBaseActivity.
     */
    ComponentPrintHelper getComponentPrintHelper(ZCBaseActivity zcBaseActivity, Fragment componentFragment);

    boolean setAndExecuteLinkNameError(ZCTaskInvoker taskInvoker, String linkNameError);
}
