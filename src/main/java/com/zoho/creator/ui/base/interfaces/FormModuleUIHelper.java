/*
 * Declares, beyond ComponentUIHelper, the form-module calls other modules use: building a
 * ConnectionFormHelper, handling notes fields, embedding a form as a Fragment, telling whether a
 * Fragment or screen is a form, and deciding open-URL handling for a fragment or activity.
 */
package com.zoho.creator.ui.base.interfaces;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCOpenUrl;
import com.zoho.creator.framework.model.components.page.ZCHtmlTag;
import com.zoho.creator.framework.model.connection.ZCConnection;
import com.zoho.creator.framework.model.connection.ZCConnectionForm;
import com.zoho.creator.ui.base.ZCComponentViewContainer;
import com.zoho.creator.ui.base.ZCFragment;
import com.zoho.creator.ui.base.connection.ConnectionFormClientHelper;
import com.zoho.creator.ui.base.connection.ConnectionFormHelper;

public interface FormModuleUIHelper extends ComponentUIHelper {

    ConnectionFormHelper getConnectionFormHelper(AppCompatActivity appCompatActivity, ZCApplication zcApplication, ZCConnection zcConnection, ZCConnectionForm zcConnectionForm, ConnectionFormClientHelper connectionFormClientHelper);

    void doHandlingForNotesField(Context context, String notesLinkName);

    void setExitFormWithAlertInFormFragment(ZCFragment zcFragment);

    /**
     * Returns a Fragment for a form placed inside a page, identified by its component and HTML
     * tag; the container and state listener are supplied by the caller that embeds it.
     */
    Fragment getFormFragmentToEmbedForm(ZCComponent zcComponent, ZCHtmlTag zcHtmlTag, ZCComponentViewContainer zcComponentViewContainer, EmbeddableComponentStateListener embeddableComponentStateListener);

    int getSubmitLoaderLayoutId();

    boolean isFormFragment(Fragment fragment);

    boolean isBlockOpenURL(Fragment fragment);

    /**
     * The int parameter i is left unnamed, so its meaning rests with implementers, as does what
     * the boolean result signals.
     */
    boolean handleSameWindowOpenUrl(AppCompatActivity appCompatActivity, Intent intent, ZCOpenUrl.WindowType windowType, int i);

    boolean isFormScreen(AppCompatActivity appCompatActivity, Fragment fragment);
}
